// Stand-in for the host: attaching a workflow to a project.
package jetbrains.youtrack.workflow.persistence

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.XdScriptPackage

fun XdScriptPackage.attach(project: XdProject) {
    projects.add(project)
}
