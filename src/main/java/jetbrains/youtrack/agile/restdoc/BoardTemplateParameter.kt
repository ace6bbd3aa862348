/*
 * Attaches the board template description to a query parameter by handing BoardTemplateDoc to its
 * doc call.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapMethodQueryParameter

private object BoardTemplateParameter : (GapMethodQueryParameter) -> Unit {
    override fun invoke(queryParameter: GapMethodQueryParameter) {
        queryParameter.doc(BoardTemplateDoc)
    }
}
