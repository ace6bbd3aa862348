// Stand-in for the host: the web application and the request it serves.
package webr.framework.controller

import jetbrains.youtrack.gaprest.filters.getGapRequest

object BaseApplication {
    /** Whether the current thread serves a request. */
    fun isInsideRequestProcessing(): Boolean = getGapRequest() != null

    /** The request the current thread serves. The example host serves at the root of its address. */
    fun getRequest(): Request = Request("")

    class Request(val contextPath: String)
}
