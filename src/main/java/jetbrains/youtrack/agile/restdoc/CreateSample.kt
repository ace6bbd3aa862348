/*
 * Fills a sample exchange with CreateUri plus request and response body readers; both readers get
 * this instance so they can reach method.container.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapSampleCommunication

class CreateSample(val method: CreateMethod) : (GapSampleCommunication) -> Unit {
    override fun invoke(sample: GapSampleCommunication) {
        sample.uri(CreateUri)
        sample.requestBody(CreateRequestBody(this))
        sample.responseBody(CreateResponseBody(this))
    }
}
