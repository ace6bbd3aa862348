/*
 * Fills a sample exchange with GetAllUri and a response body reader, and sets no request body.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapSampleCommunication

class GetAllSample(val method: GetAllMethod) : (GapSampleCommunication) -> Unit {
    override fun invoke(sample: GapSampleCommunication) {
        sample.uri(GetAllUri)
        sample.responseBody(GetAllResponseBody(this))
    }
}
