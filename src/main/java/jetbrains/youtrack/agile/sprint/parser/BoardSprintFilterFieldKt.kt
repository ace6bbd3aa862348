/*
 * Extension that finds the filter field belonging to an agile board.
 */
@file:JvmName("BoardSprintFilterFieldKt")

package jetbrains.youtrack.agile.sprint.parser

import jetbrains.charisma.keyword.BaseField
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.parser.BoardSprintFieldNode
import jetbrains.youtrack.agile.persistence.parser.getBoardPresentation
import jetbrains.youtrack.api.parser.IField

/**
 * Searches fields under the board's presentation name, keeping only the node whose agile equals
 * this board; null if none match.
 */
fun XdAgile.findFilterField(): IField? {
    return BaseField.findCategoryField(getBoardPresentation(this.name)) { f -> f is BoardSprintFieldNode && f.field.agile == this }
}
