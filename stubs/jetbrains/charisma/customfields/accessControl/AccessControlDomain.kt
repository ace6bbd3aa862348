// Stand-in for the host: where a field may be accessed from.
package jetbrains.charisma.customfields.accessControl

enum class AccessControlDomain { WORKFLOW, REST, UI }
