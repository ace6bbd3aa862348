// Stand-in for the host: the kinds of recorded change, and the data of a flush's deleted issues (a type the module names).
package jetbrains.charisma.event

enum class InMemoryEventType { MODIFY_LINK, MODIFY_PROPERTY }

class InMemoryTransactionEventsData
