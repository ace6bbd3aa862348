package jetbrains.youtrack.agile.restdoc

class GetByIdResourceResponseBody(private val sample: GetByIdResourceSample) : Function0<String> {
    /**
     * Reaches container via sample.method; this class keeps no result between calls.
     */
    override operator fun invoke(): String = sample.method.container.readFile("get-agiles-id-response.json")
}
