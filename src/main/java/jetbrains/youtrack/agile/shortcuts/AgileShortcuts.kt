/*
 * Declares a Spring configuration that publishes the agile board's keyboard shortcuts as named
 * LocalizedKeyStroke beans. Each bean method calls newKeyStroke with a dotted key string and a
 * block that sets a name and adds key bindings through bind. Some bindings are spelled out from
 * modifier constants, KeyList entries or plain strings, while others come from helper functions
 * such as agileEnterKey that are not defined in this class. Consumers look a shortcut up by its
 * bean name, so changing a bean string breaks those lookups even if the method name stays the
 * same.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.ALT
import jetbrains.charisma.shortcuts.CMD
import jetbrains.charisma.shortcuts.CTRL
import jetbrains.charisma.shortcuts.KeyList
import jetbrains.charisma.shortcuts.SHIFT
import jetbrains.charisma.shortcuts.bind
import jetbrains.charisma.shortcuts.newKeyStroke
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.util.UserOS
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class AgileShortcuts {

	@Bean("agileEnterShortcut")
	public fun agileEnterShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.Enter") {
		name = "ENTER"
		// The keys are whatever agileEnterKey returns; they cannot be read from this class.
		bind { agileEnterKey() }
	}

	@Bean("agileNewSwimlaneShortcut")
	public fun agileNewSwimlaneShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.NewSwimlane") {
		name = "NewSwimlane"
		// The Macintosh binding uses CMD with the letter N, while the binding without an OS
		// argument uses CTRL with KeyList.INSERT, so the two differ in more than the modifier.
		bind(UserOS.MACINTOSH) { CMD + ALT + SHIFT + "N" }
		bind { CTRL + ALT + SHIFT + KeyList.INSERT }
	}

	@Bean("agileNavIssueRightShortcut")
	public fun navIssueRightShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.NavIssueRight") {
		name = "NavIssueRight"
		bind { navIssueRightKey() }
	}

	@Bean("agileNavIssueLeftShortcut")
	public fun agileNavIssueLeftShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.NavIssueLeft") {
		name = "NavIssueLeft"
		bind { agileNavIssueLeftKey() }
	}

	@Bean("agileNavIssueDownShortcut")
	public fun agileNavIssueDownShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.NavIssueDown") {
		name = "NavIssueDown"
		bind { agileNavIssueDownKey() }
	}

	@Bean("agileNavIssueUpShortcut")
	public fun agileNavIssueUpShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.NavIssueUp") {
		name = "NavIssueUp"
		bind { agileNavIssueUpKey() }
	}

	@Bean("agileNavIssueHomeShortcut")
	public fun agileNavIssueHomeShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.NavIssueHome") {
		name = "NavIssueHome"
		bind { agileNavIssueHomeKey() }
	}

	@Bean("agileNavIssueEndShortcut")
	public fun agileNavIssueEndShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.NavIssueEnd") {
		name = "NavIssueEnd"
		bind { agileNavIssueEndKey() }
	}

	@Bean("agileMoveIssueRightShortcut")
	public fun agileMoveIssueRightShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.MoveIssueRight") {
		name = "MoveIssueRight"
		// All four move shortcuts follow this pattern: a Macintosh binding on CMD plus an arrow
		// key, and a binding without an OS argument on CTRL plus the same arrow key.
		bind(UserOS.MACINTOSH) { CMD + KeyList.RIGHT }
		bind { CTRL + KeyList.RIGHT }
	}

	@Bean("agileMoveIssueLeftShortcut")
	public fun agileMoveIssueLeftShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.MoveIssueLeft") {
		name = "MoveIssueLeft"
		bind(UserOS.MACINTOSH) { CMD + KeyList.LEFT }
		bind { CTRL + KeyList.LEFT }
	}

	@Bean("agileMoveIssueDownShortcut")
	public fun agileMoveIssueDownShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.MoveIssueDown") {
		name = "MoveIssueDown"
		bind(UserOS.MACINTOSH) { CMD + KeyList.DOWN }
		bind { CTRL + KeyList.DOWN }
	}

	@Bean("agileMoveIssueUpShortcut")
	public fun agileMoveIssueUpShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.MoveIssueUp") {
		name = "MoveIssueUp"
		bind(UserOS.MACINTOSH) { CMD + KeyList.UP }
		bind { CTRL + KeyList.UP }
	}

	@Bean("agileToggleBacklogShortcut")
	public fun agileToggleBacklogShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.ToggleBacklog") {
		name = "ToggleBacklog"
		// Unlike the move shortcuts, this one has no Macintosh-specific binding, so CTRL + SHIFT +
		// BACKSPACE is the only binding declared.
		bind { CTRL + SHIFT + KeyList.BACKSPACE }
	}

	@Bean("agileViewIssueShortcut")
	public fun agileViewIssueShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.ViewIssue") {
		name = "ViewIssue"
		// The key is given as the plain string F3 instead of a KeyList constant, as is F4 below.
		bind("F3")
	}

	@Bean("agileEditIssueEstimationShortcut")
	public fun agileEditIssueEstimationShortcut(): LocalizedKeyStroke = newKeyStroke("SprintShortcutsDescriptions.edit_focused_card_estimation") {
		name = "EditIssueEstimation"
		bind("F4")
	}

	@Bean("agileSelectTaskShortcut")
	public fun agileSelectTaskShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.SelectIssue") {
		// The name says SelectTask while the key string says SelectIssue, so code that searches by
		// either must use the exact string.
		name = "SelectTask"
		bind { agileSelectTaskKey() }
	}

	@Bean("agileEditIssueNextFieldShortcut")
	public fun agileEditIssueNextFieldShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.EditIssueNextField") {
		name = "EditIssueNextField"
		bind { agileEditIssueNextFieldKey() }
	}

	@Bean("agileEditIssuePrevFieldShortcut")
	public fun agileEditIssuePrevFieldShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.EditIssuePrevField") {
		name = "EditIssuePrevField"
		// The backward direction is bound inline as SHIFT + TAB, while the forward direction takes
		// its keys from agileEditIssueNextFieldKey.
		bind { SHIFT + KeyList.TAB }
	}

	@Bean("agileClearSelectionShortcut")
	public fun agileClearSelectionShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.ClearSelection") {
		name = "ClearSelection"
		bind { agileClearSelectionKey() }
	}

	@Bean("agileCancelDragShortcut")
	public fun agileCancelDragShortcut(): LocalizedKeyStroke = newKeyStroke("jetbrains.youtrack.agile.sprint.js.CancelDrag") {
		name = "CancelDrag"
		// Like ClearSelection above, the keys come from a helper, so whether the two shortcuts
		// share keys depends on what those helpers return.
		bind { agileCancelDragKey() }
	}
}
