/*
 * Abstract persisted entity for an agile board's swimlane configuration, stored under the entity
 * type name "SwimlaneSettings". Subclasses supply the filter field, the selected values as
 * strings, the swimlane query and the sprint-specific ordering. The shared part owns the link to
 * the parent board and the enabled flag. Before each flush it drops selected values that the board
 * no longer offers for a categorized custom field.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.getPossibleValues
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdParent

abstract class XdSwimlaneSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSwimlaneSettings>("SwimlaneSettings", LegacyStoreContainer) {
        val NO_SWIMLANE_ID = -1L
    }

    abstract val filterFieldNullable: IField?

    @Suppress("unused")
    val filterField: IField
        get() = filterFieldNullable!!

    abstract var stringValues: Iterable<String>
    abstract val filterSwimlanesQuery: String
    abstract fun getSortedSwimlaneIds(sprint: XdSprint): Iterable<Long>
    abstract val settingsLogic: SwimlaneSettingsLogic

    /**
     * Child side of XdAgile.swimlaneSettings, so the settings belong to exactly one board.
     */
    var parent: XdAgile by xdParent(XdAgile::swimlaneSettings)
    var enabled by xdBooleanProp()

    /**
     * Only enabled settings on a categorized custom field are pruned; disabled settings keep stale
     * values.
     */
    override fun beforeFlush() {
        val field = filterFieldNullable
        if (enabled && (field is CategorizedCustomField)) {
            val currentValues = stringValues
            val possibleValues = parent.getPossibleValues(field)
            // Example: stored [A, B, C], possible [A, C] gives diff [B], so [A, C] is written back
            // in stored order. An empty diff skips the write entirely.
            val diffValues = currentValues.minus(possibleValues)
            if (diffValues.isNotEmpty()) {
                stringValues = currentValues.intersect(possibleValues)
            }
        }
    }
}
