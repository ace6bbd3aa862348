/*
 * Loads sprint values into prefix trees so the parser can recognize them. At startup listen builds
 * the SprintsInstaller on the events multiplexer and the sprint tree key. install then loads all
 * sprints, followed by the default and current sprint values under the group tree key. A locale
 * change re-registers only the default and current values, because per-sprint values are keyed by
 * sprint name and are left as they are. hideSprint and showSprint pass single sprints to the
 * sprints installer.
 */
package jetbrains.youtrack.agile.persistence.parser

import java.util.Locale

import javax.annotation.PostConstruct

import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.gaprest.db.util.asIterable

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("sprintFieldType")
class SprintFieldType(@Autowired val sprintTreeKey: SprintTreeKey,
                      @Autowired val sprintGroupTreeKey: SprintGroupTreeKey) : PrefixTreeInstaller<XdSprint, SprintFieldValue>(sprintTreeKey),
        IPrefixTreeInstaller, ITranslator {

    @Autowired
    lateinit var eventsMultiplexer: IEventsMultiplexer

    /**
     * This is assigned only in listen, so calling install, hideSprint or showSprint before the
     * PostConstruct step throws UninitializedPropertyAccessException.
     */
    private lateinit var sprintValueInstaller: SprintsInstaller

    private val defaultSprintValueInstaller = DefaultSprintFieldValueInstaller(sprintGroupTreeKey)

    private val currentSprintValueInstaller = CurrentSprintFieldValueInstaller(sprintGroupTreeKey)

    /**
     * SprintFieldValue.getAloneField returns this shared field named "Sprint" for every sprint
     * value.
     */
    val aloneField = SprintAloneField("Sprint")

    override fun install() {
        sprintValueInstaller.install(XdSprint.all().asIterable())
        defaultSprintValueInstaller.install()
        currentSprintValueInstaller.install()
    }

    /**
     * Each installer is removed for the old locale before it is installed for the new one, which
     * keeps stale localized entries out of the group tree.
     */
    override fun toLocale(fromLocale: Locale, tolocale: Locale) {
        currentSprintValueInstaller.uninstall(fromLocale)
        currentSprintValueInstaller.install(tolocale)
        defaultSprintValueInstaller.uninstall(fromLocale)
        defaultSprintValueInstaller.install(tolocale)
    }

    override fun getOrdinal(): Int = 100

    @PostConstruct
    fun listen() {
        sprintValueInstaller = SprintsInstaller(eventsMultiplexer, sprintTreeKey)
        sprintValueInstaller.listen()
    }

    fun hideSprint(sprint: XdSprint) = sprintValueInstaller.removeSprint(sprint)

    fun showSprint(sprint: XdSprint) = sprintValueInstaller.addSprint(sprint)
}
