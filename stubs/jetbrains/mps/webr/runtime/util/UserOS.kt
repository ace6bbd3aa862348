// Stand-in for the host: the operating system a user's browser runs on.
package jetbrains.mps.webr.runtime.util

enum class UserOS { WINDOWS, MACINTOSH, LINUX, OTHER }
