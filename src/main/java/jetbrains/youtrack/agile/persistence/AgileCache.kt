/*
 * Builds an in-memory index, per project, of board data: usable default sprints, time and
 * sprint-sync field prototypes, non-explicit boards and boards that hide card subtasks. start runs
 * init inside a read-only transaction, and secondary nodes then rebuild it periodically. Each
 * rebuild fills a fresh map and only then swaps it into the volatile field, so readers see either
 * the old complete map or the new one. Every getter throws IllegalStateException until the first
 * init has finished, and returns an empty collection for projects that no board contributed to.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.main.periodicFor
import jetbrains.charisma.persistent.multinode.isSecondary
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.config.persistentDataEnvironment
import jetbrains.youtrack.core.legacy.transactionalReadonly
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.springframework.stereotype.Component
import kotlin.jvm.Volatile

@Component("agileCache")
@LocalScoped
class AgileCache : AppLifecycleListener {
    /**
     * Null until the first init, after which it is replaced whole and never edited in place.
     */
    @Volatile
    private var items: Map<XdProject, CacheItem>? = null

    fun init() {
        val items = HashMap<XdProject, CacheItem>()

        for (agile in XdAgile.all().asSequence()) {
            val timePrototype = agile.timePrototype
            val syncPrototype = agile.sprintSyncField
            val defaultSprint = getDefaultSprint(agile)
            val isExplicit = agile.isExplicit
            val hideSubtasksOfCards = agile.hideSubtasksOfCards

            // boards that contribute nothing to the cache are skipped
            if (defaultSprint == null && timePrototype == null && syncPrototype == null && isExplicit && hideSubtasksOfCards.not()) {
                continue
            }

            for (project in agile.projects.asSequence()) {
                // One CacheItem per project collects data from every board that lists that
                // project.
                val item = items.getOrPut(project) { CacheItem() }

                if (!isExplicit) {
                    item.implicitAgiles += agile
                }

                if (hideSubtasksOfCards) {
                    item.noCardSubtasksAgiles += agile
                }

                // An explicitly set default sprint may be archived, so it is checked here; one
                // derived by getDefaultSprint is already unarchived.
                if (defaultSprint != null && !defaultSprint.archived) {
                    item.defaultSprints += defaultSprint
                }

                if (timePrototype != null) {
                    // Keyed by prototype id, so two boards using the same time field share one
                    // AgileCacheItem whose agiles set holds both.
                    item.putTimePrototype(timePrototype.id, timePrototype, agile)
                }

                if (syncPrototype != null) {
                    item.putSyncPrototype(syncPrototype.id, syncPrototype, agile)
                }
            }
        }

        // Assigned only after every board is processed, so a concurrent reader never sees a
        // half-built map.
        this.items = items
    }

    /**
     * Built when the program starts, before the first issue change or workflow reads it.
     */
    override fun start() {
        // init must run before anything calls a getter, or getProjectData throws.
        transactionalReadonly { init() }
        initSecondary()
    }

    // secondary nodes rebuild the cache periodically
    fun initSecondary() {
        if (isSecondary) {
            // Each run rebuilds only while the persistent data environment is open.
            periodicFor(this, 30) { cache ->
                if (persistentDataEnvironment.isOpen()) {
                    transactionalReadonly { cache.init() }
                }
            }
        }
    }

    fun getDefaultSprints(project: XdProject): List<XdSprint> {
        return getProjectData(project)?.let { result -> result.defaultSprints } ?: emptyList()
    }

    fun getTimePrototypes(project: XdProject): Map<String, AgileCacheItem> {
        return getProjectData(project)?.let { result -> result.timePrototypes } ?: emptyMap()
    }

    fun getSyncPrototypes(project: XdProject): Map<String, AgileCacheItem> {
        return getProjectData(project)?.let { result -> result.syncPrototypes } ?: emptyMap()
    }

    @Throws(IllegalStateException::class)
    private fun getProjectData(project: XdProject): CacheItem? {
        val items = this.items ?: throw IllegalStateException("Cache not initialized")
        // A null here means no board contributed to this project, and callers turn it into an
        // empty collection.
        return items[project]
    }

    fun getImplicitAgiles(project: XdProject): Set<XdAgile> {
        return getProjectData(project)?.let { data -> data.implicitAgiles } ?: emptySet()
    }

    fun getAgilesWithoutCardSubtasks(project: XdProject): Set<XdAgile> {
        return getProjectData(project)?.let { data -> data.noCardSubtasksAgiles } ?: emptySet()
    }

    /**
     * Example: with no explicit default, sprints disabled and addNewIssueToKanban on, the first
     * unarchived sprint the query yields is used; otherwise null.
     */
    private fun getDefaultSprint(agile: XdAgile): XdSprint? {
        return agile.defaultSprint
                ?: if (agile.disableSprints && agile.addNewIssueToKanban) {
                    agile.sprints.filter { ne(it.archived, true) }.firstOrNull()
                } else null
    }

    /**
     * Mutable only during init; once published, getters hand out its collections directly.
     */
    private inner class CacheItem {
        val defaultSprints = ArrayList<XdSprint>(10)
        val timePrototypes = HashMap<String, AgileCacheItem>()
        val syncPrototypes = HashMap<String, AgileCacheItem>()

        val implicitAgiles = HashSet<XdAgile>()
        val noCardSubtasksAgiles = HashSet<XdAgile>()

        fun putTimePrototype(id: String, prototype: XdCustomFieldPrototype, agile: XdAgile) {
            timePrototypes
                    .getOrPut(id) { AgileCacheItem(prototype) }
                    .agiles.add(agile)
        }

        fun putSyncPrototype(id: String, prototype: XdCustomFieldPrototype, agile: XdAgile) {
            syncPrototypes
                    .getOrPut(id) { AgileCacheItem(prototype) }
                    .agiles.add(agile)
        }
    }

    /**
     * Groups every board in one project that uses the same field prototype.
     */
    inner class AgileCacheItem(val prototype: XdCustomFieldPrototype) {
        val agiles = HashSet<XdAgile>()
    }
}
