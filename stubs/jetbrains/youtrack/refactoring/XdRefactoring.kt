// Stand-in for the host: a data migration that runs once; a stored marker records that it ran.
package jetbrains.youtrack.refactoring

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.legacy.flush
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.any
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdRequiredStringProp
import mu.KotlinLogging

class XdAppliedRefactoring(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAppliedRefactoring>("AppliedRefactoring", LegacyStoreContainer)

    var name by xdRequiredStringProp()
}

abstract class XdRefactoring {
    open val name: String get() = javaClass.name

    abstract fun apply()

    val isApplied: Boolean get() = XdAppliedRefactoring.query(XdAppliedRefactoring::name eq name).any()

    fun markApplied() {
        if (!isApplied) XdAppliedRefactoring.new { name = this@XdRefactoring.name }
    }
}

private val logger = KotlinLogging.logger {}

/** Runs [action] on the items in batches, flushing after each; the query is read anew each time. */
fun <T : XdEntity> XdQuery<T>.processInBatchesReducingSequence(message: String, action: (T) -> Unit) {
    var total = 0
    while (true) {
        val batch = take(100).toList()
        if (batch.isEmpty()) break
        batch.forEach(action)
        flush()
        total += batch.size
        logger.info { message.format(total) }
    }
}
