// Stand-in for the host: the user field types and their project fields.
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.complex.MultiUserFieldType
import jetbrains.charisma.customfields.complex.SingleUserFieldType
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.toXd

/** A type whose values are users. */
interface UserFieldType

class XdUserProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdUserProjectCustomField>("UserProjectCustomField", LegacyStoreContainer)

    override var bundle: XdUsersBundle?
        get() = entity.getLink("bundle")?.toXd()
        set(value) {
            entity.setLink("bundle", value?.entity)
        }
}

val singleUserFieldType: XdCustomFieldType<*> get() = SingleUserFieldType
val multiUserFieldType: XdCustomFieldType<*> get() = MultiUserFieldType
