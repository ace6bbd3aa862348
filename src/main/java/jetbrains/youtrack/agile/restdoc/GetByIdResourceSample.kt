/*
 * Fills a get-by-id sample with a URI and a response body only, setting no request body.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapSampleCommunication

class GetByIdResourceSample(val method: GetByIdResourceMethod) : Function1<GapSampleCommunication, Unit> {
    override operator fun invoke(sample: GapSampleCommunication) {
        sample.uri(AgileRestDocGetSampleUri)
        sample.responseBody(GetByIdResourceResponseBody(this))
    }
}
