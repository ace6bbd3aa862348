package jetbrains.youtrack.agile.sprint.logic

import jetbrains.youtrack.agile.persistence.XdAgile

/**
 * The logic of explicit boards: sprints hold the issues added to them.
 */
internal class ExplicitSprintLogicImpl(agile: XdAgile) : ExplicitSprintLogic(agile)
