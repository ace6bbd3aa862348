/*
 * Fills a create sample with its URI, request body and response body, in that order.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapSampleCommunication

class CreateResourceSample(val method: CreateResourceMethod) : Function1<GapSampleCommunication, Unit> {
    override operator fun invoke(sample: GapSampleCommunication) {
        sample.uri(AgileRestDocCreateSampleUri)
        // Both body builders receive this sample as their owner.
        sample.requestBody(CreateResourceRequestBody(this))
        sample.responseBody(CreateResourceResponseBody(this))
    }
}
