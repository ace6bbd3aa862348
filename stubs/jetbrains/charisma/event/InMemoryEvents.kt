// Stand-in for the host: the kinds of recorded change, and what a flush's producer knows about deleted issues.
package jetbrains.charisma.event

import jetbrains.exodus.entitystore.EntityId

enum class InMemoryEventType { MODIFY_LINK, MODIFY_PROPERTY, REMOVE }

class InMemoryTransactionEventsData(val removedIssues: List<EntityId>)
