/*
 * Supplies the create request body as the string sample.method.container.readFile returns for a
 * fixed file name.
 */
package jetbrains.youtrack.agile.restdoc

class CreateRequestBody(private val sample: CreateSample) : () -> String {
    override fun invoke(): String {
        return sample.method.container.readFile("create-agiles-id-sprints-request.json")
    }
}
