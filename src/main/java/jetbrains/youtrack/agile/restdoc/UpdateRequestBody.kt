/*
 * Supplies the update request body as the string sample.method.container.readFile returns for a
 * fixed name.
 */
package jetbrains.youtrack.agile.restdoc

class UpdateRequestBody(private val sample: UpdateSample) : () -> String {
    override fun invoke(): String {
        return sample.method.container.readFile("update-agiles-id-sprints-id-request.json")
    }
}
