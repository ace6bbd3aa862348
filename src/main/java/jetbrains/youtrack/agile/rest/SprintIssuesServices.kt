/*
 * Exposes the SprintIssuesService object under a top-level lowercase name.
 */
package jetbrains.youtrack.agile.rest

import jetbrains.youtrack.agile.sprint.SprintIssuesService

val sprintIssuesService = SprintIssuesService
