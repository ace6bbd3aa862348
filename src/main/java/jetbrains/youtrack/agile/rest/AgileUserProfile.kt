package jetbrains.youtrack.agile.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.profile.PersistentAgileUserProfile
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.settings.AgileColumn
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import jetbrains.gap.resource.Entity as GapEntity
import jetbrains.youtrack.agile.profile.AgileUserProfile as Profile

/**
 * A user's settings of the boards over REST: card details, TV mode, favourite boards, collapsed
 * columns and the sprint last visited on each board. Read from a request it holds no [profile].
 */
@RestPublic
open class AgileUserProfile(@get:JsonIgnore val profile: Profile? = null) : DelegateProvider<AgileUserProfile>() {
    override val wrappedEntity: Entity? get() = (profile as? PersistentAgileUserProfile)?.profile?.entity

    var detailLevel: Int by delegate { ProfileProperty(Profile::detailLevel) }

    var isTVMode: Boolean by delegate { ProfileProperty(Profile::isTVMode) }

    var extendedColorCoding: Boolean by delegate { ProfileProperty(Profile::extendedColorCoding) }

    var showTagsOnCards: Boolean by delegate { ProfileProperty(Profile::showTagsOnCards) }

    var showCommentCount: Boolean by delegate { ProfileProperty(Profile::showCommentCount) }

    var additionalFieldsToShow: Int by delegate { ProfileProperty(Profile::additionalFieldsToShow) }

    /**
     * Setting the boards adds the new ones to the favourites and removes the others.
     */
    var favoriteAgileBoards: Collection<Agile> by delegate {
        ProfileCollection(Agile::class.java, { it.favoriteAgileBoards.asSequence() }, { profile, agile: XdAgile, on -> profile.setFavoriteAgileBoard(agile, on) })
    }

    /**
     * Setting the columns collapses the new ones and expands the others.
     */
    var collapsedColumns: Collection<AgileColumn> by delegate {
        ProfileCollection(AgileColumn::class.java, { it.collapsedColumns.asSequence() }, { profile, column: XdAgileColumn, on -> profile.setCollapsedColumn(column, on) })
    }

    /**
     * The last visited sprint of each board; `visitedSprints/{board id}` is the one of that board.
     */
    val visitedSprints: Collection<Sprint> by readOnlyDelegate(VisitedSprintsResourceFactory) {
        profile?.visitedSprints?.asSequence()?.map { XodusDatabase.wrap(Sprint::class.java, it.entity) }?.toList() ?: emptyList()
    }

    val lastVisitedAgile: Agile? by readOnlyDelegate { profile?.lastVisitedAgile?.let { XodusDatabase.wrap(Agile::class.java, it.entity) } }

    override fun updateFrom(that: GapEntity) {
        super.updateFrom(that)
        apply(that, AgileUserProfile::detailLevel)
        apply(that, AgileUserProfile::isTVMode)
        apply(that, AgileUserProfile::extendedColorCoding)
        apply(that, AgileUserProfile::showTagsOnCards)
        apply(that, AgileUserProfile::showCommentCount)
        apply(that, AgileUserProfile::additionalFieldsToShow)
        apply(that, AgileUserProfile::favoriteAgileBoards)
        apply(that, AgileUserProfile::collapsedColumns)
    }
}

/**
 * A property of the domain profile.
 */
private class ProfileProperty<V>(private val property: kotlin.reflect.KMutableProperty1<Profile, V>) : PropertyDelegate<AgileUserProfile, V>() {
    override fun getValue(thisRef: AgileUserProfile, property: KProperty<*>): V = this.property.get(thisRef.profile!!)

    override fun setValue(thisRef: AgileUserProfile, property: KProperty<*>, value: V) = this.property.set(thisRef.profile!!, value)
}

/**
 * Stored entities of the domain profile, wrapped as [restClass]; a set turns [mark] on for the new
 * members and off for the members that are not in the value.
 */
private class ProfileCollection<R : GapEntity, X : XdEntity>(private val restClass: Class<R>,
                                                             private val members: (Profile) -> Sequence<X>,
                                                             private val mark: (Profile, X, Boolean) -> Unit) : PropertyDelegate<AgileUserProfile, Collection<R>>() {
    override fun getValue(thisRef: AgileUserProfile, property: KProperty<*>): Collection<R> =
            members(thisRef.profile!!).map { XodusDatabase.wrap(restClass, it.entity) }.toList()

    override fun setValue(thisRef: AgileUserProfile, property: KProperty<*>, value: Collection<R>) {
        val profile = thisRef.profile!!
        @Suppress("UNCHECKED_CAST")
        val wanted = value.map { (it.find() as jetbrains.youtrack.gaprest.db.DatabaseEntity).xdEntity as X }
        val current = members(profile).toList()
        current.filter { it !in wanted }.forEach { mark(profile, it, false) }
        wanted.filter { it !in current }.forEach { mark(profile, it, true) }
    }
}

private object VisitedSprintsResourceFactory : ReadOnlyResourceFactory<AgileUserProfile, Collection<Sprint>> {
    override fun getSubResourceForEntity(parent: AgileUserProfile, property: KProperty1<AgileUserProfile, Collection<Sprint>?>,
                                         filter: ((AgileUserProfile, Any) -> Boolean)?): Any =
            VisitedSprintsSubResource(parent, property, parent, property)
}
