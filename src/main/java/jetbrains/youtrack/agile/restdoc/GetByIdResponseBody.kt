/*
 * Supplies the GetByIdSample response body as the string sample.method.container.readFile returns
 * for a fixed name.
 */
package jetbrains.youtrack.agile.restdoc

class GetByIdResponseBody(private val sample: GetByIdSample) : () -> String {
    override fun invoke(): String {
        return sample.method.container.readFile("get-agiles-id-sprints-id-response.json")
    }
}
