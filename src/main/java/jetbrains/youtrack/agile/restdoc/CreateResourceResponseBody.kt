/*
 * Supplies the CreateResourceSample response body from sample.method.container.readFile with a
 * fixed name; the read happens only when invoked.
 */
package jetbrains.youtrack.agile.restdoc

class CreateResourceResponseBody(private val sample: CreateResourceSample) : () -> String {
    override fun invoke(): String {
        return sample.method.container.readFile("create-agiles-response.json")
    }
}
