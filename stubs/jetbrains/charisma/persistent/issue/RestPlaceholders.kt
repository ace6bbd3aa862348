// Stand-in for the host: placeholder of the REST issue-tree node, which the REST stand-in replaces (then delete this file).
package jetbrains.charisma.persistent.issue

import jetbrains.exodus.entitystore.EntityId

open class IssueNode(val issue: EntityId?, val matches: Boolean = false)
