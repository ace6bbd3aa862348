/*
 * Each public function here is a one-line wrapper that passes its own name, and any arguments, to
 * msg. msg adds the "Localization." prefix and asks the shared localizer for the text. Nothing is
 * cached, so the text is looked up again on every call. The three constants give the full key
 * strings to callers that need the key itself rather than the text.
 */
package jetbrains.youtrack.agile

import jetbrains.youtrack.api.l10n.localizer

/**
 * The module's messages, kept in l10n/agile.properties under "Localization.<name>"; the arguments
 * replace {0}, {1}... in order.
 */
object Localization {
    /**
     * These constants spell out the same prefix that msg adds, so currentSprintKey is the key that
     * msg("currentSprint") looks up. If the prefix changes, change the constants with it.
     */
    const val currentSprintKey = "Localization.currentSprint"
    const val defaultSprintKey = "Localization.defaultSprint"
    const val agileBoardIsInvalidKey = "Localization.agileBoardIsInvalid"

    /**
     * The key is built from a plain string, so a misspelled or renamed name only shows at run
     * time, when the lookup finds no entry. The vararg is spread with * so that each argument
     * fills its own placeholder, rather than the whole array going into {0}.
     */
    private fun msg(name: String, vararg args: Any?) = localizer.localizedMsg("Localization.$name", *args)

    /**
     * Each function passes its own name as the message name, so renaming a function means renaming
     * its property entry letter for letter, and the other way round.
     */
    fun agileBoardIsInvalid() = msg("agileBoardIsInvalid")
    fun agileHasNoProjects() = msg("agileHasNoProjects")
    fun agileHasNoSprints() = msg("agileHasNoSprints")
    fun agileProjectsArchived() = msg("agileProjectsArchived")
    fun agileProjectsNotAccessible() = msg("agileProjectsNotAccessible")
    fun agileWithNoProjects() = msg("agileWithNoProjects")
    /**
     * The parameters are numbered after the placeholder each one fills: badColumnsType(x) puts x
     * into {0}.
     */
    fun badColumnsType(arg0: Any?) = msg("badColumnsType", arg0)
    fun badSyncFieldType(arg0: Any?) = msg("badSyncFieldType", arg0)
    fun badValueType() = msg("badValueType")
    fun boardCantHaveSprints() = msg("boardCantHaveSprints")
    fun cantConvertBecauseOfStatePrototype(arg0: Any?) = msg("cantConvertBecauseOfStatePrototype", arg0)
    fun cantConvertBecauseOfSwimlanes(arg0: Any?) = msg("cantConvertBecauseOfSwimlanes", arg0)
    fun cantCreateEntityOfType(arg0: Any?, arg1: Any?) = msg("cantCreateEntityOfType", arg0, arg1)
    fun cantCreateInCell() = msg("cantCreateInCell")
    fun cantCreateSwimlane() = msg("cantCreateSwimlane")
    fun cantEditField(arg0: Any?) = msg("cantEditField", arg0)
    fun cantHaveArchivedProject(arg0: Any?) = msg("cantHaveArchivedProject", arg0)
    fun cantShareAgile() = msg("cantShareAgile")
    fun cantUpdateBoard() = msg("cantUpdateBoard")
    fun cantUpdateFromEntity() = msg("cantUpdateFromEntity")
    fun cantUpdateWithJobs() = msg("cantUpdateWithJobs")
    fun columnsFieldNotAttachedToProjects(arg0: Any?, arg1: Any?) = msg("columnsFieldNotAttachedToProjects", arg0, arg1)
    fun defaultSprintName() = msg("defaultSprintName")
    fun defaultSprintNotInAgile() = msg("defaultSprintNotInAgile")
    fun explicitBoardCantHaveSyncField() = msg("explicitBoardCantHaveSyncField")
    /**
     * Argument order is placeholder order: fieldIsNotVisibleToOwner(a, b, c) puts a, b and c into
     * {0}, {1} and {2}. Swapping arguments at a call site swaps them in the text without any
     * compile error.
     */
    fun fieldIsNotVisibleToOwner(arg0: Any?, arg1: Any?, arg2: Any?) = msg("fieldIsNotVisibleToOwner", arg0, arg1, arg2)
    fun fieldIsNotVisibleToYou(arg0: Any?, arg1: Any?) = msg("fieldIsNotVisibleToYou", arg0, arg1)
    fun fieldShouldHaveEnumType() = msg("fieldShouldHaveEnumType")
    fun guestCantUseAgile() = msg("guestCantUseAgile")
    fun jobIsRunningForAgile() = msg("jobIsRunningForAgile")
    fun minWipCannotBeGreaterThanMaxWip() = msg("minWipCannotBeGreaterThanMaxWip")
    fun nameCantContainSlash() = msg("nameCantContainSlash")
    fun negativeMaxSwimlanes() = msg("negativeMaxSwimlanes")
    fun negativeMaxTasks() = msg("negativeMaxTasks")
    fun noColumnField() = msg("noColumnField")
    /**
     * The four-argument messages fill {0} to {3} in the order given. Every call site must pass the
     * values in the order the property text expects.
     */
    fun noColumnFieldForProject(arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?) = msg("noColumnFieldForProject", arg0, arg1, arg2, arg3)
    fun noColumnValueForProject(arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?) = msg("noColumnValueForProject", arg0, arg1, arg2, arg3)
    fun noColumns() = msg("noColumns")
    fun noColumnsField() = msg("noColumnsField")
    fun noPermissionToUpdateSprint() = msg("noPermissionToUpdateSprint")
    fun noSprintField() = msg("noSprintField")
    fun noTemplateWithName(arg0: Any?) = msg("noTemplateWithName", arg0)
    fun ownerCantAddValuesToSyncField(arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?) = msg("ownerCantAddValuesToSyncField", arg0, arg1, arg2, arg3)
    fun ownerCantUpdateSyncField(arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?) = msg("ownerCantUpdateSyncField", arg0, arg1, arg2, arg3)
    fun projectHasValueForColumnThatIsNotVisibleOnTheBoard(arg0: Any?) = msg("projectHasValueForColumnThatIsNotVisibleOnTheBoard", arg0)
    fun projectsHasValueForColumnThatIsNotVisibleOnTheBoard(arg0: Any?) = msg("projectsHasValueForColumnThatIsNotVisibleOnTheBoard", arg0)
    fun syncFieldIsConditional(arg0: Any?, arg1: Any?) = msg("syncFieldIsConditional", arg0, arg1)
    fun syncFieldIsNotAttached(arg0: Any?, arg1: Any?) = msg("syncFieldIsNotAttached", arg0, arg1)
    fun unsupportedEstimation(arg0: Any?) = msg("unsupportedEstimation", arg0)
    fun wrongFieldType() = msg("wrongFieldType")
    fun youCantAddValuesToSyncField(arg0: Any?, arg1: Any?, arg2: Any?) = msg("youCantAddValuesToSyncField", arg0, arg1, arg2)
    fun youCantUpdateSyncField(arg0: Any?, arg1: Any?, arg2: Any?) = msg("youCantUpdateSyncField", arg0, arg1, arg2)
}
