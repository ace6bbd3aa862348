package jetbrains.youtrack.agile.restdoc

class UpdateResourceRequestBody(private val sample: UpdateResourceSample) : Function0<String> {
    /**
     * Request JSON for the update sample, read from container through sample.method.
     */
    override operator fun invoke(): String = sample.method.container.readFile("update-agiles-id-request.json")
}
