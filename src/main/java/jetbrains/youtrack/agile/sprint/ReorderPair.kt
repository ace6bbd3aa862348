package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.gaprest.db.DatabaseEntity

/**
 * One reorder of a live update: moved now comes right after leading, or first when leading is
 * null.
 */
open class ReorderPair(val leading: DatabaseEntity? = null, val moved: DatabaseEntity? = null)
