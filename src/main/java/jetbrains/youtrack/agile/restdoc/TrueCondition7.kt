package jetbrains.youtrack.agile.restdoc

/**
 * A condition with no inputs that returns true on every call.
 */
private object TrueCondition7 : () -> Boolean {
    override fun invoke(): Boolean = true
}
