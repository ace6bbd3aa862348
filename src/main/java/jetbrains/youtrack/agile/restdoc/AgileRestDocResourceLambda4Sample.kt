package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapSampleCommunication

class AgileRestDocResourceLambda4Sample(val outer: AgileRestDocResourceLambda4) : Function1<GapSampleCommunication, Unit> {
    override operator fun invoke(sample: GapSampleCommunication) {
        // Unlike the create and get samples, this one sets a description before its URI and
        // bodies.
        sample.description(AgileRestDocUpdateSampleDescription)
        sample.uri(AgileRestDocUpdateSampleUri)
        sample.requestBody(AgileRestDocResourceLambda4SampleRequestBody(this))
        sample.responseBody(AgileRestDocResourceLambda4SampleResponseBody(this))
    }
}
