/*
 * Fills a sample exchange with GetByIdUri and a response body reader, which reaches container
 * through this instance's method.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapSampleCommunication

class GetByIdSample(val method: GetByIdMethod) : (GapSampleCommunication) -> Unit {
    override fun invoke(sample: GapSampleCommunication) {
        sample.uri(GetByIdUri)
        sample.responseBody(GetByIdResponseBody(this))
    }
}
