/*
 * Describes a create method with a string template query parameter, a method description and one
 * sample exchange.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GQueryParamType
import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

class CreateResourceMethod(val container: GapDocContainer) : Function1<GapMethodDocRef, Unit> {
    override operator fun invoke(create: GapMethodDocRef) {
        create.queryParameter("template", GQueryParamType.STRING, AgileRestDocCreateTemplateParam)
        create.doc(AgileRestDocCreateDoc)
        // Passes this method so the sample keeps a back-reference to it.
        create.sample(CreateResourceSample(this))
    }
}
