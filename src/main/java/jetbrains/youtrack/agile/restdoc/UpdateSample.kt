/*
 * Fills a sample exchange with UpdateUri plus request and response body readers; each reader gets
 * this instance so it can reach method.container.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapSampleCommunication

class UpdateSample(val method: UpdateMethod) : (GapSampleCommunication) -> Unit {
    override fun invoke(sample: GapSampleCommunication) {
        sample.uri(UpdateUri)
        sample.requestBody(UpdateRequestBody(this))
        sample.responseBody(UpdateResponseBody(this))
    }
}
