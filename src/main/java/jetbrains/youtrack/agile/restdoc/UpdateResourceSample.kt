/*
 * Fills an update sample with a description, URI, request body and response body; each body
 * builder receives this sample, which in turn holds its update method.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapSampleCommunication

class UpdateResourceSample(val method: UpdateResourceMethod) : Function1<GapSampleCommunication, Unit> {
    override operator fun invoke(sample: GapSampleCommunication) {
        sample.description(AgileRestDocUpdateSampleDescription)
        sample.uri(AgileRestDocUpdateSampleUri)
        sample.requestBody(UpdateResourceRequestBody(this))
        sample.responseBody(UpdateResourceResponseBody(this))
    }
}
