package jetbrains.youtrack.agile.restdoc

class AgileRestDocResourceLambda3SampleResponseBody(private val sample: AgileRestDocResourceLambda3Sample) : Function0<String> {
    /**
     * Reaches container via sample.outer; this class keeps no result between calls.
     */
    override operator fun invoke(): String = sample.outer.container.readFile("get-agiles-id-response.json")
}
