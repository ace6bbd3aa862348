// Stand-in for the host: background jobs that run on behalf of a user in their own transactions.
package jetbrains.charisma.persistence.customfields

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.security.principalManager
import mu.KotlinLogging
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Runs jobs one at a time on one daemon thread, each in a transaction as the given user, logging
 * failures; a per-entity count of unfinished jobs answers hasNotFinishedJobForEntity, and
 * awaitJobs waits up to 60 seconds.
 */
private val logger = KotlinLogging.logger {}

object UserActionJobContainer {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "user-action-jobs").apply { isDaemon = true } }
    private val running = ConcurrentHashMap<Entity, Int>()

    /** The container no longer takes jobs. */
    @Volatile
    var isFinished = false

    fun getOrCreateSilentTransactionalJobOnBehalfOf(user: Entity, job: Runnable, description: String, vararg entities: Entity) {
        entities.forEach { running.merge(it, 1, Int::plus) }
        executor.execute {
            principalManager.setTemporaryServerPrincipal(user)
            try {
                transactional { job.run() }
            } catch (e: Exception) {
                logger.error(e) { "Job failed: $description" }
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
                entities.forEach { e -> running.computeIfPresent(e) { _, n -> (n - 1).takeIf { it > 0 } } }
            }
        }
    }

    fun addOrReplaceTransactionSafeSilentTransactionalJobOnBehalfOf(user: Entity, job: Runnable, description: String, vararg entities: Entity) =
        getOrCreateSilentTransactionalJobOnBehalfOf(user, job, description, *entities)

    fun hasNotFinishedJobForEntity(entity: Entity): Boolean = running.containsKey(entity)

    /** Waits until the jobs queued so far have run. */
    fun awaitJobs() {
        executor.submit {}.get(60, TimeUnit.SECONDS)
    }
}

val userActionJobContainer = UserActionJobContainer

object UserActionJobProcessor {
    fun queue(job: Job) {
        UserActionJobContainer.getOrCreateSilentTransactionalJobOnBehalfOf(
            jetbrains.charisma.persistent.getLoggedInUser(), Runnable { job.execute() }, job.javaClass.name
        )
    }
}

fun getUserActionJobProcessor() = UserActionJobProcessor

val userActionJobProcessor: UserActionJobProcessor
    @JvmName("userActionJobProcessorValue") get() = UserActionJobProcessor
