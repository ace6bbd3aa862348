/*
 * Supplies a constant true through a parameterless Boolean function object.
 */
package jetbrains.youtrack.agile.restdoc

internal object AgileRestDocDoc_1_1_22_1 : Function0<Boolean> {
    override operator fun invoke(): Boolean = true
}
