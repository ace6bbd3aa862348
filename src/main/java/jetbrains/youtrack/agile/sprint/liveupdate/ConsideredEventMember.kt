package jetbrains.youtrack.agile.sprint.liveupdate

/**
 * The kinds of issue link changes that the sprint event handler turns into live updates.
 */
enum class ConsideredEventMember {
    /** The sprints. */
    SPRINT,
    /** The project. */
    PROJECT,
    /** The groups the issue is visible to. */
    PERMITTED_GROUP,
    /** The users the issue is visible to. */
    PERMITTED_USER,
    /** A sync field of a board of the project. */
    SPRINT_CUSTOM_FIELD,
    /** The parent. */
    PARENT,
    OTHER
}
