// Stand-in for the host: the web application of the tracker's pages, whose links the module builds.
package webr.framework.controller

/** The host stand-in serves no pages, so no request is ever processed by it. */
object BaseApplication {
    class Request(val contextPath: String)

    @JvmStatic
    fun isInsideRequestProcessing(): Boolean = false

    @JvmStatic
    fun getRequest(): Request = throw IllegalStateException("No page request is being processed")
}
