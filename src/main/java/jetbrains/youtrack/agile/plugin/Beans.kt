/*
 * Looks up the issue boards and agile templates services by bean name on every access and casts
 * each result.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.springframework.configuration.runtime.ServiceLocator

public val issueBoardsProvider: IssueBoardsProvider get() =
    ServiceLocator.getBean("issueBoardsProvider") as IssueBoardsProvider
public val agileTemplatesService: AgileTemplatesService get() =
    ServiceLocator.getBean("agileTemplatesService") as AgileTemplatesService
