// Stand-in for the host's REST framework: the request being served, and how its transaction is opened.
package jetbrains.youtrack.gaprest.filters

/** The query parameters of the request the current thread serves. */
class GapRequest(private val parameters: Map<String, List<String>>) {
    fun getParameter(name: String): String? = parameters[name]?.firstOrNull()

    companion object {
        internal val current = ThreadLocal<GapRequest?>()

        fun <T> serving(request: GapRequest, block: () -> T): T {
            current.set(request)
            try {
                return block()
            } finally {
                current.remove()
            }
        }
    }
}

/** The request being served; null outside of one. */
fun getGapRequest(): GapRequest? = GapRequest.current.get()

val gapRequest: GapRequest?
    @JvmName("gapRequestValue") get() = getGapRequest()

/** Marks a resource member served in a read-write transaction (every request here has one). */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReadWriteTransactional
