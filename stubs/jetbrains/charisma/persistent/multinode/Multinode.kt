// Stand-in for the host: the stand-in runs as one (primary) node.
package jetbrains.charisma.persistent.multinode

val isSecondary: Boolean get() = false
