package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapSampleCommunication

class AgileRestDocResourceLambda2Sample(val outer: AgileRestDocResourceLambda2) : Function1<GapSampleCommunication, Unit> {
    /**
     * Unlike the update sample, no description is set; only URI, request and response bodies.
     */
    override operator fun invoke(sample: GapSampleCommunication) {
        sample.uri(AgileRestDocCreateSampleUri)
        sample.requestBody(AgileRestDocResourceLambda2SampleRequestBody(this))
        sample.responseBody(AgileRestDocResourceLambda2SampleResponseBody(this))
    }
}
