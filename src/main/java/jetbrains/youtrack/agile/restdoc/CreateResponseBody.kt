/*
 * Supplies the create response body as the string sample.method.container.readFile returns for a
 * fixed file name.
 */
package jetbrains.youtrack.agile.restdoc

class CreateResponseBody(private val sample: CreateSample) : () -> String {
    override fun invoke(): String {
        return sample.method.container.readFile("create-agiles-id-sprints-response.json")
    }
}
