// Stand-in for the host: bundles of field values (enums, states, versions, owned fields, builds, users).
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.state.StateBundleElement
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.getLoggedInUserOrNull
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdLinkQuery
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

private fun currentUser(): XdUser = getLoggedInUserOrNull()?.toXd() ?: XdUser.guest()

/** A bundle: the set of values a field of some projects may take. */
abstract class XdBundle<T : XdEntity>(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBundle<*>>("Bundle", LegacyStoreContainer)

    var name by xdRequiredStringProp()

    /** The project fields that take their values from this bundle. */
    val projectFieldUsages: XdQuery<XdProjectCustomField> get() = XdProjectCustomField.query(XdProjectCustomField::bundle eq this)

    abstract fun findElement(name: String): T?

    /** Anyone reads a bundle; changing it needs the right to update every project that uses it. */
    fun isAccessible(operation: Operation, user: XdUser = currentUser()): Boolean = when (operation) {
        Operation.READ -> true
        else -> user.hasPermission(Permission.ADMIN_UPDATE_APP) ||
            projectFieldUsages.asSequence().all { user.hasPermissionInProject(Permission.UPDATE_PROJECT, it.project) }
    }
}

abstract class XdFieldBundle<T : XdField>(entity: Entity) : XdBundle<T>(entity) {
    companion object : XdNaturalEntityType<XdFieldBundle<*>>("FieldBundle", LegacyStoreContainer)

    protected abstract val elementType: XdEntityType<T>

    val children: XdMutableQuery<T> get() = XdLinkQuery(entity, "children", elementType, { "bundle" }, false, true)

    val sortedElements: XdQuery<T> get() = children.sortedBy(XdField::ordinal)

    override fun findElement(name: String): T? = children.asSequence().firstOrNull { it.name == name }

    /** A new value at the end of the bundle. */
    fun createElement(name: String): T = elementType.new {
        this.name = name
        this.ordinal = children.size()
        children.add(this)
    }
}

class XdEnumFieldsBundle(entity: Entity) : XdFieldBundle<XdEnumField>(entity) {
    companion object : XdNaturalEntityType<XdEnumFieldsBundle>("EnumBundle", LegacyStoreContainer)

    override val elementType get() = XdEnumField
}

class XdStatesBundle(entity: Entity) : XdFieldBundle<XdState>(entity) {
    companion object : XdNaturalEntityType<XdStatesBundle>("StateBundle", LegacyStoreContainer)

    override val elementType get() = XdState
}

class XdVersionBundle(entity: Entity) : XdFieldBundle<XdProjectVersion>(entity) {
    companion object : XdNaturalEntityType<XdVersionBundle>("VersionBundle", LegacyStoreContainer)

    override val elementType get() = XdProjectVersion
}

class XdOwnedFieldBundle(entity: Entity) : XdFieldBundle<XdOwnedField>(entity) {
    companion object : XdNaturalEntityType<XdOwnedFieldBundle>("OwnedFieldBundle", LegacyStoreContainer)

    override val elementType get() = XdOwnedField
}

class XdBuildBundle(entity: Entity) : XdFieldBundle<XdBuild>(entity) {
    companion object : XdNaturalEntityType<XdBuildBundle>("BuildBundle", LegacyStoreContainer)

    override val elementType get() = XdBuild
}

class XdUsersBundle(entity: Entity) : XdBundle<XdUser>(entity) {
    companion object : XdNaturalEntityType<XdUsersBundle>("UserBundle", LegacyStoreContainer)

    val individuals: XdMutableQuery<XdUser> by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    val groups: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)

    /** The individual users and the members of the groups. */
    val users: XdQuery<XdUser>
        get() = XdUser.all().query(jetbrains.exodus.query.Predicate { e ->
            val user = e.toXd<XdUser>()
            individuals.asSequence().any { it == user } || groups.asSequence().any { it.contains(user) }
        })

    override fun findElement(name: String): XdUser? = users.query(XdUser::login eq name).firstOrNull()
}

/** A value of a bundle. */
abstract class XdField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdField>("Field", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var ordinal by xdIntProp()
    var archived by xdBooleanProp()
    var description by xdStringProp()
    val bundle: XdFieldBundle<*>? get() = entity.getLink("bundle")?.toXd()

    fun isAccessible(operation: Operation, user: XdUser = currentUser()) = bundle?.isAccessible(operation, user) ?: true

    /** No two values of a bundle share a name. */
    override fun beforeFlush() {
        if (bundle?.children?.asSequence()?.any { it != this && it.name == name } == true) {
            throw ConstraintsValidationException(UserConstraintValidationException("${bundle!!.name} already has a value $name", entity))
        }
    }

    override fun toString() = name
}

abstract class XdLocalizableField(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdLocalizableField>("LocalizableField", LegacyStoreContainer)

    var localizedName by xdStringProp()
        @JvmName("localizedNameValue") set
    var colorIndex by xdIntProp()

    /** The name in the current locale. */
    val presentation: String get() = localizedName ?: name

    fun setLocalizedName(name: String) {
        localizedName = name
    }
}

class XdEnumField(entity: Entity) : XdLocalizableField(entity) {
    companion object : XdNaturalEntityType<XdEnumField>("EnumBundleElement", LegacyStoreContainer)
}

class XdState(entity: Entity) : XdLocalizableField(entity), StateBundleElement {
    companion object : XdNaturalEntityType<XdState>("StateBundleElement", LegacyStoreContainer)

    override var isResolved by xdBooleanProp()
}

class XdProjectVersion(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdProjectVersion>("VersionBundleElement", LegacyStoreContainer)

    var releaseDate by xdNullableLongProp()
    var released by xdBooleanProp()
}

class XdOwnedField(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdOwnedField>("OwnedBundleElement", LegacyStoreContainer)

    var owner by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
}

class XdBuild(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdBuild>("BuildBundleElement", LegacyStoreContainer)

    var assembleDate by xdNullableLongProp()
}
