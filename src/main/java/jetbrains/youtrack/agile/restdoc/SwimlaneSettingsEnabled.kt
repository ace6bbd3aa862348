/*
 * Acts as a flag callback that takes no input and always returns true.
 */
package jetbrains.youtrack.agile.restdoc

object SwimlaneSettingsEnabled : () -> Boolean {
  override fun invoke() = true
}
