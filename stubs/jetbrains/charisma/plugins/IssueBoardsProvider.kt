// Stand-in for the host: the bean ("issueBoardsProvider") that lists the sprints an issue is on.
package jetbrains.charisma.plugins

import jetbrains.exodus.entitystore.Entity

interface IssueBoardsProvider {
    fun getIssueSprints(issue: Entity): Iterable<Entity>
}
