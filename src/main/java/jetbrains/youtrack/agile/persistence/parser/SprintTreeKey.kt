package jetbrains.youtrack.agile.persistence.parser

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey
import org.springframework.stereotype.Component

/**
 * The key of the tree that holds one value per sprint, by the sprint's name.
 */
@Component
class SprintTreeKey : IdentityPrefixCollectionKey<SprintFieldValue>

val sprintTreeKey: SprintTreeKey get() = ServiceLocator.getBean("sprintTreeKey") as SprintTreeKey
val sprintGroupTreeKey: SprintGroupTreeKey get() = ServiceLocator.getBean("sprintGroupTreeKey") as SprintGroupTreeKey
val sprintFieldType: SprintFieldType get() = ServiceLocator.getBean("sprintFieldType") as SprintFieldType

/**
 * The word that starts a board's field: a board named X is searched as "Board X".
 */
fun getBoardPrefix(): String = "Board"

fun getBoardPresentation(boardName: String): String = "${getBoardPrefix()} $boardName"
