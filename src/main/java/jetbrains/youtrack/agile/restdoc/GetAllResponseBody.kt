/*
 * Supplies the GetAllSample response body as the string sample.method.container.readFile returns
 * for a fixed name.
 */
package jetbrains.youtrack.agile.restdoc

class GetAllResponseBody(private val sample: GetAllSample) : () -> String {
    override fun invoke(): String {
        return sample.method.container.readFile("get-all-agiles-id-sprints-response.json")
    }
}
