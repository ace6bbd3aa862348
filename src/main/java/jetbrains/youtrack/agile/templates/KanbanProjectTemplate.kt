/*
 * Spring service that answers for the template name "kanban" and supplies a KanbanProjectBuilder
 * wired with the injected field services and workflow name converter.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.charisma.persistent.project.ProjectBuilder
import jetbrains.charisma.persistent.project.ProjectTemplate
import jetbrains.youtrack.api.workflow.WorkflowNamesConverter
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("kanbanProjectTemplate")
class KanbanProjectTemplate : ProjectTemplate {

    @Autowired
    lateinit var kanbanState: KanbanStateField

    @Autowired
    lateinit var kanbanStage: KanbanStageField

    @Autowired
    lateinit var workflowNamesConverter: WorkflowNamesConverter

    /**
     * The match is exact and case-sensitive.
     */
    override fun matches(name: String): Boolean = "kanban" == name

    /**
     * Each call returns a new builder instance.
     */
    override fun getProjectBuilder(): ProjectBuilder = KanbanProjectBuilder(kanbanState, kanbanStage, workflowNamesConverter)
}
