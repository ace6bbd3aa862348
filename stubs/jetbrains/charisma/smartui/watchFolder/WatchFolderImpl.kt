// Stand-in for the host: names of saved searches.
package jetbrains.charisma.smartui.watchFolder

object WatchFolderImpl {
    /** The name without the characters a saved search name cannot have. */
    @JvmStatic
    fun toValidName(name: String): String = name.replace(Regex("[/\\\\{}]"), " ").trim()
}
