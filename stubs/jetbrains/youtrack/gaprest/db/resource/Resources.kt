// Stand-in for the host's REST framework: the root collection of a stored type, and child collections of stored entities.
package jetbrains.youtrack.gaprest.db.resource

import jetbrains.charisma.main.findById
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.body
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceResource
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.gap.resource.components.readable
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping
import jetbrains.youtrack.gaprest.db.util.newStored
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1

/**
 * All stored entities of [typeMapping]'s type: GET lists those [securityFilter] lets through,
 * POST creates one from the body (after [assertUpdateAccess]), `{id}` is one of them.
 */
open class XodusRootEntitySequenceResource(
    val storeProvider: () -> TransientEntityStore,
    val typeMapping: SimpleTypeMapping,
    val securityFilter: (Entity) -> Boolean
) : SequenceGetter<DatabaseEntity> {
    val baseType: KClass<*> get() = typeMapping.clazz.kotlin

    override fun getAll(): Sequence<DatabaseEntity> =
        storeProvider().queryEngine.queryGetAll(typeMapping.type.entityType).asSequence().map { typeMapping.wrap(it) }

    override fun list(): List<DatabaseEntity> = getAll().filter(securityFilter).toList()

    protected open fun assertUpdateAccess() {}

    protected open fun doCreate(entity: DatabaseEntity): DatabaseEntity = create(entity.javaClass).apply { updateFrom(entity) }

    /** A new stored entity wrapped as [clazz]. */
    fun create(clazz: Class<*>): DatabaseEntity = newStored(clazz)

    override fun getElementResource(element: DatabaseEntity): Any = RootSequenceElementResource(element, this)

    override fun getElement(id: String): Any = getElementResource(readable(findById(typeMapping.clazz.kotlin, id) ?: throw NotFoundException()))

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    open fun post(entity: Entity?): Entity {
        assertUpdateAccess()
        return doCreate(body<DatabaseEntity>(entity, baseType))
    }
}

/** The stored children [property] of [entity]: a POST saves the body as a new child, DELETE deletes one (as any child collection does). */
open class XodusChildEntitySequenceResource<P, E : Entity>(
    entity: DatabaseEntity, property: KMutableProperty1<*, *>, meta: MetaData, val clazz: Class<*>
) : ChildEntitySequenceResource<P, E>(entity, property, meta)

