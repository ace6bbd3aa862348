// Stand-in for the host: a data migration done in units until nothing is left.
package jetbrains.charisma.refactoring

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.core.legacy.flush
import mu.KotlinLogging

object RefactoringUtil {
    private val logger = KotlinLogging.logger {}

    /** Calls [unit] with a batch size until it changes nothing, flushing after each batch. */
    @JvmStatic
    fun doUnit(message: String, unit: _FunctionTypes._return_P1_E0<Int, Int>, name: String) {
        var total = 0
        while (true) {
            val count = unit.invoke(100)
            flush()
            total += count
            if (count == 0) break
        }
        logger.info { "$name: " + message.format(total) }
    }
}
