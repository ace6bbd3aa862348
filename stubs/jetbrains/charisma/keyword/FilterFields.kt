// Stand-in for the host: filter fields (a field as settings store and show it), their providers, and localized keywords.
package jetbrains.charisma.keyword

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.categorizedFieldService
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.parser.api.PrefixIterableKey
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import org.springframework.context.ConfigurableApplicationContext
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** The entity with this id string (`typeId-localId`), if it exists. */
fun findEntityById(id: String): Entity? =
    PersistentEntityId.parse(id)?.takeIf { DnqUtils.store.exists(it) }?.let { DnqUtils.store.entity(it) }

/** A field as settings keep and show it: [baseField] under a stable id. */
open class FilterField(baseField: IField? = null) : FilterFieldBase(baseField) {
    /** The board of a board's field; null for other fields. */
    open val agile: Any? get() = null

    /** The filter field with [id]: a predefined field, a custom field (by its prototype's id), or a field of a [FilterFieldAware] bean. */
    open fun find(id: String): FilterField? {
        predefinedFieldService.findPredefinedField(id)?.let { return PredefinedFilterField(it) }
        findEntityById(id)?.takeIf { it.type == XdCustomFieldPrototype.entityType }?.let { e ->
            return categorizedFieldService.findCategorizedField(e.toXd())?.let { FilterField(it) }
        }
        return filterFieldAwares().firstNotNullOfOrNull { aware -> aware.find(id)?.let { aware.wrap(it) } }
    }

    /** The filter field of this one's id (a request names a field by its id alone); 404 when there is none. */
    fun find(): FilterField = find(id) ?: throw javax.ws.rs.NotFoundException("Field $id not found")

    /** The projects that have the field; null when every project has it. */
    open fun getUsedIn(): List<XdProject>? = (baseField as? CategorizedCustomField)?.prototype?.instances?.asSequence()?.map { it.project }?.toList()
}

class PredefinedFilterField(field: IField) : FilterField(field)

/** Provides filter fields of one kind ([getTypeWildCard]) and keeps them in entities' links or properties. */
interface FilterFieldAware {
    fun getTypeWildCard(): String
    fun find(id: String): IField?
    fun getAccessibleFilterFields(user: XdUser, types: Set<String>, includeNonFilterFields: Boolean): Iterable<IField>
    fun getFilterField(entity: Entity, linkName: String): IField?
    fun setFilterField(entity: Entity, linkName: String, field: IField?)
    fun matches(field: IField): Boolean
    fun wrap(field: IField): FilterField
}

/** The [FilterFieldAware] beans of the running context. */
internal fun filterFieldAwares(): Collection<FilterFieldAware> =
    (ServiceLocator.context as? ConfigurableApplicationContext)?.takeIf { it.isActive }?.getBeansOfType(FilterFieldAware::class.java)?.values.orEmpty()

/** Predefined fields, kept by their unique id in a string property. */
object PredefinedFilterFieldAware : FilterFieldAware {
    override fun getTypeWildCard() = "predefined"
    override fun find(id: String) = predefinedFieldService.findPredefinedField(id)

    override fun getAccessibleFilterFields(user: XdUser, types: Set<String>, includeNonFilterFields: Boolean): Iterable<IField> =
        if (getTypeWildCard() in types) predefinedFieldService.fields else emptyList()

    override fun getFilterField(entity: Entity, linkName: String) = (entity.getProperty(linkName) as? String)?.let { find(it) }

    override fun setFilterField(entity: Entity, linkName: String, field: IField?) {
        if (field == null) entity.deleteProperty(linkName) else entity.setProperty(linkName, field.uniqueId)
    }

    override fun matches(field: IField) = field in predefinedFieldService.fields
    override fun wrap(field: IField) = PredefinedFilterField(field)
}

val predefinedFilterFieldAware = PredefinedFilterFieldAware

/**
 * A keyword value (`{current sprint}`) installed under its localized name in every supported locale;
 * only the server locale's value is suggested.
 */
abstract class LocalizedValueInstaller<E, V : Any>(private val treeKey: PrefixIterableKey<*>) {
    private val installed = ConcurrentHashMap<Locale, Pair<String, V>>()

    /** The message key of the keyword's name. */
    abstract fun getKey(): String
    abstract fun createValue(locale: Locale, shouldSuggest: Boolean): V

    fun getValueName(locale: Locale): String = localizer.getMsgInLocale(getKey(), locale)

    fun install() = localizer.supportedLocales.forEach { install(it.locale) }

    fun install(locale: Locale) {
        uninstall(locale)
        val name = getValueName(locale)
        val value = createValue(locale, locale == localizer.serverLocale)
        prefixTrees.put(treeKey, name, value)
        installed[locale] = name to value
    }

    fun uninstall(locale: Locale) {
        installed.remove(locale)?.let { (name, value) -> prefixTrees.remove(treeKey, name, value) }
    }
}
