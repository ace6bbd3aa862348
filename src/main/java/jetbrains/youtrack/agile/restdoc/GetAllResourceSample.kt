/*
 * Fills a sample exchange with GetAllResourceUri and a response body reader only, so this sample
 * sets no request body.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapSampleCommunication

class GetAllResourceSample(val method: GetAllResourceMethod) : (GapSampleCommunication) -> Unit {
    override fun invoke(sample: GapSampleCommunication) {
        sample.uri(GetAllResourceUri)
        sample.responseBody(GetAllResourceResponseBody(this))
    }
}
