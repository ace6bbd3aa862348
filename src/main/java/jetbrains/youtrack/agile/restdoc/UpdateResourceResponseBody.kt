/*
 * Supplies the update sample's response JSON, read from sample.method's container on every call.
 */
package jetbrains.youtrack.agile.restdoc

class UpdateResourceResponseBody(private val sample: UpdateResourceSample) : Function0<String> {
    override operator fun invoke(): String = sample.method.container.readFile("update-agiles-id-response.json")
}
