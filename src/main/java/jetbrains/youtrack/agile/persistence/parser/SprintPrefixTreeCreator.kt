/*
 * Registers two wildcard prefix trees, one for individual sprints and one for sprint group values.
 * Both use the MINOR and NORMAL locations, and each has its own ordering. Sprint values sort by
 * name without regard to case. Group values place the current sprint first and the default sprint
 * second, then order the rest by their toString text.
 */
package jetbrains.youtrack.agile.persistence.parser

import java.util.Comparator

import jetbrains.charisma.keyword.prefixIterableFactory
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.TreeKeyLocation

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class SprintPrefixTreeCreator : IPrefixTreeCreator {

    @Autowired
    lateinit var sprintTreeKey: SprintTreeKey

    @Autowired
    lateinit var sprintGroupTreeKey: SprintGroupTreeKey

    override fun getOrdinal(): Int {
        return 120
    }

    override fun addPrefixTreeTo(trees: IPrefixTrees) {
        trees.putTree(sprintTreeKey,
                prefixIterableFactory.createWildcardPrefixCollection(prefixIterableFactory.createPrefixTree()),
                TreeKeyLocation.MINOR,
                TreeKeyLocation.NORMAL,
                createComparator())

        trees.putTree(sprintGroupTreeKey,
                prefixIterableFactory.createWildcardPrefixCollection(prefixIterableFactory.createPrefixTree()),
                TreeKeyLocation.MINOR,
                TreeKeyLocation.NORMAL,
                createSprintGroupComparator())
    }


    /**
     * For example, [X, Default, Current] sorts to [Current, Default, X], and two current values
     * compare as equal.
     */
    private fun createSprintGroupComparator(): Comparator<Any?> {
        return Comparator { o1, o2 ->
            if (o1 == o2) {
                return@Comparator 0
            }
            when {
                o1 is CurrentSprintFieldValue ->
                    when {
                        o2 is CurrentSprintFieldValue -> 0
                        else -> -1 // current sprint should be the first one
                    }
                o2 is CurrentSprintFieldValue -> 1 // current sprint should be the first one
                o1 is DefaultSprintFieldValue ->
                    when {
                        o2 is DefaultSprintFieldValue -> 0
                        else -> -1 // default sprint should be the second one
                    }
                o2 is DefaultSprintFieldValue -> 1 // default sprint should be the second one
                else -> o1.toString().compareTo(o2.toString())
            }
        }
    }

    /**
     * Names are compared only when both values are SprintFieldValue. Mixed types fall back to
     * comparing toString text, and the same instance short-circuits to 0.
     */
    private fun createComparator(): Comparator<Any?> {
        return Comparator { a, b ->
            if (a === b) {
                return@Comparator 0
            }
            if (a is SprintFieldValue && b is SprintFieldValue) {
                compareByName(a, b)
            } else a.toString().compareTo(b.toString())
        }
    }

    private fun compareByName(a: IFieldValue<*>, b: IFieldValue<*>): Int {
        // A null name becomes the empty string, so it sorts before any named value. Comparison
        // ignores case, so "sprint 2" sorts before "Sprint 3".
        val aName = a.name ?: ""
        val bName = b.name ?: ""
        return aName.compareTo(bName, true)
    }
}
