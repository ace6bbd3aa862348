/*
 * Functions that each build a new KeyCombo from a single key for one board shortcut: Enter, the
 * four arrows, Home, End, Space, Tab and Escape.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.KeyCombo
import jetbrains.charisma.shortcuts.KeyList
import jetbrains.charisma.shortcuts.key

/*
 * The keys of the board's shortcuts that are the same on every system.
 */

fun agileEnterKey(): KeyCombo = key(KeyList.ENTER)
fun navIssueRightKey(): KeyCombo = key(KeyList.RIGHT)
fun agileNavIssueLeftKey(): KeyCombo = key(KeyList.LEFT)
fun agileNavIssueDownKey(): KeyCombo = key(KeyList.DOWN)
fun agileNavIssueUpKey(): KeyCombo = key(KeyList.UP)
fun agileNavIssueHomeKey(): KeyCombo = key(KeyList.HOME)
fun agileNavIssueEndKey(): KeyCombo = key(KeyList.END)
fun agileSelectTaskKey(): KeyCombo = key(KeyList.SPACE)
fun agileEditIssueNextFieldKey(): KeyCombo = key(KeyList.TAB)
fun agileClearSelectionKey(): KeyCombo = key(KeyList.ESCAPE)
/**
 * Escape serves both to clear the selection and to cancel a drag, and each of the two builds its
 * own combo.
 */
fun agileCancelDragKey(): KeyCombo = key(KeyList.ESCAPE)
