/*
 * Registers REST documentation for four agile board settings entities: ColumnSettings,
 * AgileColumn, AgileColumnFieldValue and WIPLimit. Each entity block attaches a description and,
 * for each listed property, a description plus flags: primary, default_ or readOnly. The object
 * only declares metadata on the container it is given and keeps no state of its own.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.AgileColumn
import jetbrains.youtrack.agile.settings.AgileColumnFieldValue
import jetbrains.youtrack.agile.settings.ColumnSettings
import jetbrains.youtrack.agile.settings.WIPLimit
import jetbrains.youtrack.gaprest.doc.model.GapDocContainer

/**
 * Implementing the function type (GapDocContainer) -> Unit lets this object be passed and invoked
 * wherever such a callback is accepted.
 */
internal object AgileColumnDoc : (GapDocContainer) -> Unit {
    /**
     * Each container.entity call is independent, so the four entities are declared one after
     * another with no shared values between blocks.
     */
    override fun invoke(container: GapDocContainer) {
        container.entity(ColumnSettings::class) {
            doc { "Agile board columns settings." }

            property(ColumnSettings::field) {
                primary { true }

                doc { "Custom field, which values are used for columns." }
            }

            property(ColumnSettings::columns) {
                primary { true }

                doc { "Columns that are shown on the board." }
            }
        }

        // Here the properties use default_ rather than primary, unlike the other three entities in
        // this file.
        container.entity(AgileColumn::class) {
            doc { "Represents settings for a single board column" }

            // Presentation is the only property here flagged both default_ and readOnly.
            property(AgileColumn::presentation) {
                default_ { true }
                readOnly { true }

                doc { "Text presentation of values stored in a column." }
            }

            property(AgileColumn::isResolved) {
                default_ { true }

                doc { "true if a column represents resolved state of an issue. Can be updated only for newly created value." }
            }

            property(AgileColumn::ordinal) {
                default_ { true }

                doc { "Order of this column on board, counting from left to right." }
            }

            // Parent is the only AgileColumn property without default_, and it is read-only.
            property(AgileColumn::parent) {
                readOnly { true }

                doc { "Link to agile column settings this column belongs to." }
            }

            property(AgileColumn::wipLimit) {
                default_ { true }

                doc { "WIP limit for this column." }
            }

            property(AgileColumn::fieldValues) {
                default_ { true }

                doc { "Field values represented by this column." }
            }
        }

        // Both of its properties are flagged primary, and neither is read-only.
        container.entity(AgileColumnFieldValue::class) {
            doc { "Represents a field value or values, parameterizing agile column." }

            property(AgileColumnFieldValue::name) {
                primary { true }

                doc { "Presentation of a field value or values." }
            }

            property(AgileColumnFieldValue::isResolved) {
                primary { true }

                doc { "True, if field has type State and teh value is resolved or all values are resolved." }
            }
        }

        // Every WIPLimit property is primary, including the column back reference.
        container.entity(WIPLimit::class) {
            doc { "Represents WIP limits for particular column. If they are not satisfied, the column will be highlighted in UI." }

            property(WIPLimit::max) {
                primary { true }

                doc { "Maximum number of cards in column." }
            }

            property(WIPLimit::min) {
                primary { true }

                doc { "Minimum number of cards in column." }
            }

            property(WIPLimit::column) {
                primary { true }

                doc { "A column, this WIP is applied to." }
            }
        }
    }
}
