// Stand-in for the host: workflow names, and state machines that guard a field's transitions.
package jetbrains.youtrack.api.workflow

import jetbrains.exodus.entitystore.Entity

/** Maps a workflow's short name to its full names, new and old. */
open class WorkflowNamesConverter {
    open fun getFullNewName(name: String): String = "@jetbrains/youtrack-workflow-$name"
    open fun getFullOldName(name: String): String? = "jetbrains-youtrack-$name"
}

interface StateMachineProvider {
    fun hasStateMachine(issueProject: Entity, field: Entity): Boolean
    fun setValueWithStateMachine(issue: Entity, field: Entity, values: List<Entity>)
    fun getStateMachineEventToMove(issue: Entity?, field: Entity, value: Entity): String?
}
