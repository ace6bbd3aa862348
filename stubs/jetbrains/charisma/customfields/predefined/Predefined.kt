// Stand-in for the host: the predefined fields (state, type, priority, assignee, fix versions) and their values.
package jetbrains.charisma.customfields.predefined

import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.youtrack.api.l10n.IdBasedTranslatableEnum
import jetbrains.youtrack.api.l10n.localizer

/** A field that every tracker has, found by its name in the default locale. */
open class PredefinedField(val nonLocalizedFieldName: String, private val type: XdCustomFieldType<*>) {
    val prototypeNullable: XdCustomFieldPrototype? get() = XdCustomFieldPrototype.findPrototype(nonLocalizedFieldName)
    val prototype: XdCustomFieldPrototype get() = type.findOrCreatePrototype(nonLocalizedFieldName)
}

object issueState : PredefinedField("State", singleStateFieldType)
object issueType : PredefinedField("Type", singleEnumFieldType)
object issuePriority : PredefinedField("Priority", singleEnumFieldType)
object issueAssignee : PredefinedField("Assignee", singleUserFieldType)
object issueFixVersions : PredefinedField("Fix versions", multiVersionFieldType) {
    val emptyFieldText: String get() = localizer.localizedMsg("youtrack.fix_versions.unscheduled")
}

object IssueStateSuppliedField {
    enum class States(override val localizationId: String) : IdBasedTranslatableEnum {
        /**
         * This stub lists only five states, while YouTrack's default State set has more, such as
         * Duplicate and Won't fix.
         */
        SUBMITTED("youtrack.state.submitted"), OPEN("youtrack.state.open"), IN_PROGRESS("youtrack.state.in_progress"),
        FIXED("youtrack.state.fixed"), VERIFIED("youtrack.state.verified")
    }
}

object IssueTypeSuppliedField {
    enum class Types(override val localizationId: String) : IdBasedTranslatableEnum {
        /**
         * Only three types exist here, while YouTrack's default Type set also has others, such as
         * Usability Problem.
         */
        BUG("youtrack.type.bug"), FEATURE("youtrack.type.feature"), TASK("youtrack.type.task")
    }
}
