/*
 * Two kinds of colour coding hang off a board under one abstract parent. The field-based kind
 * links a custom field prototype. The project-based kind keeps its project-to-colour pairs in one
 * string property, which is parsed on every read of projectColors and rebuilt on every
 * setProjectColor.
 */
package jetbrains.youtrack.agile.persistence.color

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp

/**
 * How a board colours its cards.
 */
abstract class XdCardColorCoding(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCardColorCoding>("CardColorCoding", LegacyStoreContainer)

    val agile: XdAgile by xdParent(XdAgile::colorCoding)
}

/**
 * Cards take the colour of their value of a field.
 */
class XdFieldBasedColorCoding(entity: Entity) : XdCardColorCoding(entity) {
    companion object : XdNaturalEntityType<XdFieldBasedColorCoding>("FieldBasedColorCoding", LegacyStoreContainer)

    /**
     * Deleting the prototype clears this link, leaving a field-based coding with no field.
     */
    var prototype by xdLink0_1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CLEAR)
}

/**
 * Cards take the colour of their project.
 */
class XdProjectBasedColorCoding(entity: Entity) : XdCardColorCoding(entity) {
    companion object : XdNaturalEntityType<XdProjectBasedColorCoding>("ProjectBasedColorCoding", LegacyStoreContainer)

    /**
     * Stored as "projectId:colorId,...".
     */
    private var colors by xdStringProp()

    /**
     * Splits on commas, drops pieces without a colon, then splits each piece on colons. Ids that
     * fail to parse or whose entity no longer exists are skipped. For "P:3,junk,Q:5", where P
     * exists and Q was deleted, the result is {P to 3}. A colour that is not an integer makes
     * toInt throw.
     */
    val projectColors: Map<XdProject, Int>
        get() = colors.orEmpty().split(',').filter { it.contains(':') }.mapNotNull {
            val (id, color) = it.split(':')
            PersistentEntityId.parse(id)?.takeIf { LegacyStoreContainer.store.exists(it) }
                ?.let { e -> LegacyStoreContainer.store.entity(e).toXd<XdProject>() to color.toInt() }
        }.toMap()

    fun setProjectColor(project: XdProject, colorId: Int) {
        // Reads the current map, adds or replaces this project's entry and writes all entries
        // back. Entries dropped on read, such as those of deleted projects, are therefore gone
        // from the string after the next write.
        colors = (projectColors + (project to colorId)).entries.joinToString(",") { "${it.key.xdId}:${it.value}" }
    }
}
