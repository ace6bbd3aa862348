/*
 * Supplies the CreateResourceSample request body as the string sample.method.container.readFile
 * returns for a fixed file name.
 */
package jetbrains.youtrack.agile.restdoc

class CreateResourceRequestBody(private val sample: CreateResourceSample) : () -> String {
    override fun invoke(): String {
        return sample.method.container.readFile("create-agiles-request.json")
    }
}
