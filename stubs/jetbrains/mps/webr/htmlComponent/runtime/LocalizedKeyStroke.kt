// Stand-in for the host: a named keyboard shortcut with its key combinations per operating system.
package jetbrains.mps.webr.htmlComponent.runtime

import jetbrains.mps.webr.runtime.util.UserOS

class LocalizedKeyStroke(val localizationKey: String) {
    var name: String = ""

    /** Combinations by system; the null key holds the one for every other system. */
    val bindings = LinkedHashMap<UserOS?, String>()

    fun keysFor(os: UserOS?): String? = bindings[os] ?: bindings[null]
}
