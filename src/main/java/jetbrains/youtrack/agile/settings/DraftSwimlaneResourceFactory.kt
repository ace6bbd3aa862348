/*
 * Serves a parent's draft-swimlane issue as a sub-resource that can be read, updated or replaced.
 * The anonymous resource holds the issue that was read when it was built. Both write paths copy
 * the incoming fields into a draft, flush, and only then call the parent's postProcess hook.
 * Subclasses supply how the draft issue is created.
 */
package jetbrains.youtrack.agile.settings

import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Produces
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityReplacer
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.youtrack.core.legacy.flush
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

abstract class DraftSwimlaneResourceFactory<T : Entity> : ReadOnlyResourceFactory<T, Issue> {
    override fun getSubResourceForEntity(parent: T, property: KProperty1<T, Issue?>, filter: ((T, Any) -> Boolean)?): Any? {
        val value: Issue? = property.get(parent)

        return object : EntityGetter<Issue>, EntityUpdater<Issue>, EntityReplacer<Issue> {
            override fun doGet(): Issue? = value
            override val baseType: KClass<out Issue> = Issue::class

            override fun doApply(entity: Issue): Issue {
                if (entity.provides(Issue::id)) {
                    throw UnsupportedOperationException()
                }

                // Incoming entities that carry an id are rejected above. An existing draft is
                // reused; otherwise a new one is made.
                val issue = value ?: parent.createDraftSwimlane()
                issue.updateFrom(entity)
                flush()
                parent.postProcess(issue)
                return issue
            }

            override fun assertReplaceAccess() {
                // Only an existing draft is access-checked. Replacing a missing draft is always
                // allowed.
                if (value != null && !value.canAccess()) {
                    throw ForbiddenException()
                }
            }

            override fun doSet(value: Issue?): Issue? {
                // A null replacement returns null and leaves any existing draft untouched.
                if (value == null) return value
                // Unlike doApply, this always creates a fresh draft, even when one exists.
                val issue = parent.createDraftSwimlane()
                issue.updateFrom(value)
                flush()
                parent.postProcess(issue)
                return issue
            }
        }
    }

    /**
     * Runs after flush, so the draft's changes are already stored. The default does nothing.
     */
    open fun T.postProcess(draft: Issue) {}

    abstract fun T.createDraftSwimlane(): Issue
}
