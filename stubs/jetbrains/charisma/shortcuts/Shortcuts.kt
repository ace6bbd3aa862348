// Stand-in for the host: building keyboard shortcuts ("CTRL + ALT + N").
package jetbrains.charisma.shortcuts

import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.util.UserOS

enum class KeyList { INSERT, DELETE, RIGHT, LEFT, UP, DOWN, HOME, END, BACKSPACE, TAB, ENTER, ESCAPE, SPACE, F3, F4 }

/** Keys pressed together. */
class KeyCombo(val keys: List<String>) {
    operator fun plus(key: String) = KeyCombo(keys + key)
    operator fun plus(key: KeyList) = KeyCombo(keys + key.name)
    operator fun plus(other: KeyCombo) = KeyCombo(keys + other.keys)
    override fun toString() = keys.joinToString("+")
}

fun key(name: String) = KeyCombo(listOf(name))
fun key(name: KeyList) = KeyCombo(listOf(name.name))

val CMD = key("CMD")
val CTRL = key("CTRL")
val ALT = key("ALT")
val SHIFT = key("SHIFT")

fun newKeyStroke(localizationKey: String, init: LocalizedKeyStroke.() -> Unit): LocalizedKeyStroke = LocalizedKeyStroke(localizationKey).apply(init)

fun LocalizedKeyStroke.bind(combo: () -> KeyCombo) {
    bindings[null] = combo().toString()
}

fun LocalizedKeyStroke.bind(os: UserOS, combo: () -> KeyCombo) {
    bindings[os] = combo().toString()
}

fun LocalizedKeyStroke.bind(keys: String) {
    bindings[null] = keys
}
