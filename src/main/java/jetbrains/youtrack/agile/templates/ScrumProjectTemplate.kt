/*
 * Registers a Spring project template that answers only to the name "scrum". It hands out builders
 * wired with the injected state field, type field and workflow name converter.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.charisma.persistent.project.ProjectBuilder
import jetbrains.charisma.persistent.project.ProjectTemplate
import jetbrains.youtrack.api.workflow.WorkflowNamesConverter
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("scrumProjectTemplate")
class ScrumProjectTemplate() : ProjectTemplate {

    @Autowired
    lateinit var scrumStates: ScrumStateField

    @Autowired
    lateinit var scrumTypes: ScrumTypeField

    @Autowired
    lateinit var workflowNamesConverter: WorkflowNamesConverter

    override fun matches(name: String) = "scrum" == name

    /**
     * Each call makes a new builder. The lateinit fields must already be injected, or Kotlin
     * throws when they are read.
     */
    override fun getProjectBuilder(): ProjectBuilder {
        return ScrumProjectBuilder(scrumStates, scrumTypes, workflowNamesConverter)
    }
}
