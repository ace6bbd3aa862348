/*
 * Supplies the GetAllResourceSample response body as the string sample.method.container.readFile
 * returns for a fixed name.
 */
package jetbrains.youtrack.agile.restdoc

class GetAllResourceResponseBody(private val sample: GetAllResourceSample) : () -> String {
    override fun invoke(): String {
        return sample.method.container.readFile("get-all-agiles-response.json")
    }
}
