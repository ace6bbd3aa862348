/*
 * Top-level properties fetch shared services from ServiceLocator by bean name on every access,
 * with no caching here. A bean of another type fails at the cast.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.persistence.AgileCache
import jetbrains.youtrack.agile.sprint.liveupdate.BacklogListenerContainer
import jetbrains.youtrack.agile.sprint.liveupdate.SprintListenerContainer

val swimlaneSettingsWrappers: SwimlaneSettingsWrappers
    get() = ServiceLocator.getBean("swimlaneSettingsWrapperCollection") as SwimlaneSettingsWrappers

val sprintListenerContainer: SprintListenerContainer
    get() = ServiceLocator.getBean("sprintListenerContainer") as SprintListenerContainer

val backlogListenerContainer: BacklogListenerContainer
    get() = ServiceLocator.getBean("backlogListenerContainer") as BacklogListenerContainer

val agileCache: AgileCache
    get() = ServiceLocator.getBean("agileCache") as AgileCache
