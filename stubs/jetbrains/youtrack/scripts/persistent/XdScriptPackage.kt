// Stand-in for the host: installed workflows and the projects they are attached to.
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp

class XdScriptPackage(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdScriptPackage>("ScriptPackage", LegacyStoreContainer) {
        fun find(name: String): XdScriptPackage? = query(XdScriptPackage::name eq name).firstOrNull()
    }

    var name by xdRequiredStringProp()
    val projects: XdMutableQuery<XdProject> by xdLink0_N(XdProject, onTargetDelete = OnDeletePolicy.CLEAR)
}
