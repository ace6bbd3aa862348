/*
 * A condition with no inputs that returns true on every call.
 */
package jetbrains.youtrack.agile.restdoc

private object TrueCondition1 : () -> Boolean {
    override fun invoke(): Boolean = true
}
