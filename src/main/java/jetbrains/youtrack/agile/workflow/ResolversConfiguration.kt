package jetbrains.youtrack.agile.workflow

import jetbrains.charisma.customfields.accessControl.AccessControlDomain
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.scripts.wrappers.impl.MultiFieldProvider
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class ResolversConfiguration {

    /**
     * Declares the multi-valued issue field "boards", with values typed as board entities. Only
     * the workflow access domain is granted.
     */
    @Bean
    open fun getBoardsResolver(): MultiFieldProvider {
        return MultiFieldProvider().apply {
            typeName = XdIssue.entityType
            propertyName = "boards"
            valueTypeName = XdAgile.entityType
            description = "The collection of boards that this issue has been added to."

            access = mapOf(AccessControlDomain.WORKFLOW to true)

        }
    }

    /**
     * A sprint's "name", stored as "versionName".
     */
    @Bean
    open fun getSprintNameResolver(): SpecificPropertyValueResolverFactory {
        return SprintPropertyValueResolverFactory("name")
    }
}
