// Stand-in for the host: the data environment is open while the store is.
package jetbrains.youtrack.config

object PersistentDataEnvironment {
    fun isOpen(): Boolean = true
}

val persistentDataEnvironment = PersistentDataEnvironment
