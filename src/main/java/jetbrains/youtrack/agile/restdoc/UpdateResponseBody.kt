/*
 * Supplies the update response body as the string sample.method.container.readFile returns for a
 * fixed file name.
 */
package jetbrains.youtrack.agile.restdoc

class UpdateResponseBody(private val sample: UpdateSample) : () -> String {
    override fun invoke(): String {
        return sample.method.container.readFile("update-agiles-id-sprints-id-response.json")
    }
}
