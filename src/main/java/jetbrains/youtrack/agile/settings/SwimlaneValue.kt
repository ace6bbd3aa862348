package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.api.rest.RestPublic

/**
 * A value of the field of issue-based swimlanes: issues with that value are swimlanes. Known by
 * its name.
 */
@RestPublic
open class SwimlaneValue(open val name: String? = null,
                         @get:JsonIgnore open val parent: IssueBasedSwimlaneSettings? = null) : DelegateProvider<SwimlaneValue>() {
    override val id: String get() = name ?: super.id

    /**
     * The value as the settings keep it: a request sends the name alone.
     */
    fun find(): SwimlaneValue = SwimlaneValue(name, parent)

    override fun equals(other: Any?): Boolean = other is SwimlaneValue && other.name == name

    override fun hashCode(): Int = name?.hashCode() ?: 0
}

/**
 * A swimlane value is created or set only with a name.
 */
val doCreateRequirement = SwimlaneValue::name
val doSetRequirement = SwimlaneValue::name
