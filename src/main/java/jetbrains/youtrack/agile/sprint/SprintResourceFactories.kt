package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.IterableValueWithSubResources
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.util.find
import javax.ws.rs.NotFoundException
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

/**
 * A sprint's issues: GET lists them, POST puts an issue into the sprint, DELETE of `{id}` takes it
 * out, as the board's sprint logic allows.
 */
object SprintIssuesResourceFactory : ResourceFactory<Sprint, Collection<Issue>> {
    override fun getSubResourceForEntity(parent: Sprint, property: KMutableProperty1<Sprint, Collection<Issue>>, meta: MetaData): Any =
            object : ChildEntitySequenceResource<Sprint, Issue>(parent, property, meta) {
                override fun doCreate(entity: Issue): Issue {
                    val issue = entity.find()
                    parent.issues.add(issue)
                    return issue
                }

                override fun doDelete(entity: Issue) {
                    parent.issues.remove(entity)
                }
            }
}

/**
 * The report of a sprint, served as a single value.
 */
object SprintBasedReportResourceFactory : ReadOnlyResourceFactory<Any?, Any?> by SingleValueResourceFactory()

/**
 * A collection whose members are found one by one: `{id}` is looked up by [findById] and is not
 * searched among the members.
 */
class LazyEntitiesCollectionResourceFactory<Type : Entity, Target : Entity>(
        private val findById: (id: String) -> Target?,
        private val targetClass: KClass<Target>) : ReadOnlyResourceFactory<Type, Collection<Target>> {

    override fun getSubResourceForEntity(parent: Type, property: KProperty1<Type, Collection<Target>?>, filter: ((Type, Any) -> Boolean)?): Any =
            object : IterableValueWithSubResources<Type, Target>(parent, property) {
                override fun getElementById(id: String): Any {
                    val element = findById(id)?.takeIf { targetClass.isInstance(it) && (filter == null || filter(parent, it)) }
                            ?: throw NotFoundException()
                    return SingleValueWithSubResources(element)
                }
            }
}
