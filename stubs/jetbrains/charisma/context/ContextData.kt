// Stand-in for the host: data that a change carries beside the entities (e.g. a reorder), sent in a ContextDataDTO.
package jetbrains.charisma.context

interface ContextData
