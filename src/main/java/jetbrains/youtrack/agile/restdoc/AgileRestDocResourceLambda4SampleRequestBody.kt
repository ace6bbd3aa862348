package jetbrains.youtrack.agile.restdoc

class AgileRestDocResourceLambda4SampleRequestBody(private val sample: AgileRestDocResourceLambda4Sample) : Function0<String> {
    /**
     * Request JSON for the update sample, read from container through sample.outer.
     */
    override operator fun invoke(): String = sample.outer.container.readFile("update-agiles-id-request.json")
}
