package jetbrains.youtrack.agile.restdoc

class AgileRestDocResourceLambda4SampleResponseBody(private val sample: AgileRestDocResourceLambda4Sample) : Function0<String> {
    /**
     * Response JSON for the update sample; pairs with update-agiles-id-request.json.
     */
    override operator fun invoke(): String = sample.outer.container.readFile("update-agiles-id-response.json")
}
