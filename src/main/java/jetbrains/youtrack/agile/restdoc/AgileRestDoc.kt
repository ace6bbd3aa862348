/*
 * Registers REST API documentation for Agile Boards with a shared GapDocContainer: four entity
 * descriptions (Agile, AgileStatus, SprintsSettings, Sprint) and one root resource for Agile. Each
 * entity is built as a GapEntityDocRef, gets one GapPropertyDocRef per documented Kotlin property,
 * and only then is appended to container.entities. Agile's sprintsSettings property also carries a
 * sub-resource describing the CRUD operations on sprints. The root resource describes the same
 * operations on boards. The container is the only state shared across blocks: it receives every
 * append and is passed to every returns call.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.rest.AgileResource
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.settings.AgileStatus
import jetbrains.youtrack.agile.settings.SprintsSettings
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapEntityDocRef
import jetbrains.youtrack.gaprest.doc.model.GapPropertyDocRef
import jetbrains.youtrack.gaprest.doc.model.GapPropertySubResourceDocRef
import jetbrains.youtrack.gaprest.doc.model.GapRootResourceDocRef
import jetbrains.youtrack.gaprest.doc.model.GapSubResourceDocRef

/**
 * A stateless singleton that implements the function type (GapDocContainer) -> Unit, so a caller
 * can apply it as AgileRestDoc(container) or pass it wherever such a function is expected;
 * internal keeps it visible only inside this module.
 */
internal object AgileRestDoc : (GapDocContainer) -> Unit {
/**
 * Runs top to bottom with no branching. Each run block builds one documentation object and appends
 * it to the container before the next block starts. The container therefore ends with four
 * entities in the order Agile, AgileStatus, SprintsSettings, Sprint, followed by one resource.
 * Nothing here looks for earlier entries in the container, so each call appends them again.
 */
override fun invoke(container: GapDocContainer) {

/*region entities*/

/*entity*/ run {
// The run block scopes entity, property and propertyDoc, so every property block below can reuse
// the same local names without clashing. The entity stays local until it is appended at the end of
// this block.
val entity = GapEntityDocRef(Agile::class)
// The doc texts are Kotlin raw strings. No trimIndent is applied, so they keep leading spaces and
// the trailing newline exactly as written. A dollar sign followed by a name inside them would be
// interpolated as a template.
entity.doc {
    """Represents an Agile Board in YouTrack.

An Agile Board is defined by rows that define the main areas of interest in a Board, and columns that define the states of all the Issues in the Board. You can modify both the rows and columns configuration by [adding new sprints](#addSprint), [adding new columns](#addColumn), [adding new swimlanes](#addRow), etc.

Note that even though the `estimationField` property is not required upon Board creation, it is recomended to define it to have advanced reports available for working with the Agile Board.
"""
}
// Like doc, since takes a lambda that returns the text rather than the text itself. Agile is the
// only entity in this object given a since value.
entity.since { "2017.1" }
/*property*/ run {
val property = Agile::permittedGroups
// check throws IllegalStateException, with its message built lazily, when the same property
// reference is already in this entity's list. A block copied without changing its property
// therefore fails at documentation-build time instead of producing two entries. The same guard
// opens every property block below.
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
// entity.type ties the property doc to its owning class. The property is passed as a Kotlin
// property reference, so renaming or removing that member of Agile breaks compilation here.
val propertyDoc = GapPropertyDocRef(entity.type, property)
// This property gets both primary and doc, and each holds its own copy of nearly the same text, so
// editing one leaves the other unchanged.
propertyDoc.primary {
    """A "soft" permission that indicates it is allowed for the issues to be shown on this board. This explicitly limits the `projects` property of an Agile Board. If the `projects` property is undefined, then the issues from all the projects for which the user has permission to see can be views in this Board. Additionally, if `projectCreate` is set to the empty string, then the Board is canonically defined to have no associated Projects and the `projects` property is ignored.
   

To specify what users are allowed to see this Agile Board, the corresponding permission system is used (check the global settings in YouTrack's administration panel to access this, or see the API documentation for [Administration](#9-0-administration)).
   
You can set this property both to specific groups and to the pseudo-group "All Users", which is a [Constant](#enums-0-constant) in the API.
"""
}
propertyDoc.doc {
    """A "soft" permission that indicates it is allowed for the issues to be shown on this board. This explicitly limits the `projects` property of an Agile Board. If the `projects` property is undefined, then the issues from all the projects for which the user has permission to see can be views in this Board. Additionally, if `projectCreate` is set to the empty string, then the Board is canonically defined to have no associated Projects and the `projects` property is ignored.

To specify what users are allowed to see this Agile Board, the corresponding permission system is used (check the global settings in YouTrack's administration panel to access this, or see the API documentation for [Administration](#9-0-administration)).

You can set this property both to specific groups and to the pseudo-group "All Users", which is a [Constant](#enums-0-constant) in the API.
"""
}
// The append happens only after the doc lambdas are set. The list scanned by the next block's
// check therefore already contains this reference.
entity.properties += propertyDoc
}
/*property*/ run {
val property = Agile::projectCreate
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
// The default is given as Markdown text, with backticks marking null as a code literal.
propertyDoc.default_ {
    """`null`
"""
}
propertyDoc.doc {
    """A "soft" permission that indicates whether the user can create Projects from this Board. If set to the empty string, then the Board is canonically defined to have no associated Projects and the `projects` property is ignored.
   
If omitted in the request, the response will return `null`.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Agile::validateQueries
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.doc {
    """Whether the Agile Board queries should be validated when executed.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Agile::query
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.doc {
    """Query associated with the Agile Board. It is used to filter the Issues belonging to this Board. If `isBacklogQueryEnabled` is set to `false`, then this query is also used for the swimlane definitions.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Agile::isBacklogQueryEnabled
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.doc {
    """Indicates whether the Agile Board is using a backlog query, i.e. whether the Agile Board can be used on older YouTrack 6.5-compatible clients. If set to `false`, the `query` property should be used instead.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Agile::backlogQuery
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.doc {
    """Expression which defines the base for all the swimlanes in this Board. Any changes to this field will be reflected in swimlanes.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Agile::estimationField
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.doc {
    """Custom field of the project (as defined in the [YouTrack settings](#admin-1-9-field), in "Custom Fields" section) used to estimate Issues in this board.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Agile::orphansAtTheTop
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.doc {
    """Determines whether the Issues not assigned to any swimlane should be at the top or at the bottom of the swimlane. Useful when Agile Board has no swimlanes defined.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Agile::assumeStoryPoints
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.doc {
    """If set to `true`, then when calculating soft WIP on columns, the `storyPointsValue` property will be used; if set to `false`, the `issueCountValue` property will be used.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Agile::hideOrphansSwimlane
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
// This is Agile's own hideOrphansSwimlane. SprintsSettings documents a property of the same name
// separately further down.
propertyDoc.default_ {
    """`false`
"""
}
propertyDoc.doc {
    """Whether the Agile Board should not display the swimlane for orphan Issues.
   
If omitted in the request, this property will be set to `false` by default and the response will return `false`.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Agile::sprintsSettings
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.doc {
    """Sprints of the Agile Board.
"""
}
    
// error throws IllegalStateException if a sub-resource is already attached to this property doc,
// so this block cannot silently replace one.
if(propertyDoc.subResource != null) error("Subresource has already been declared.")
// The sub-resource is built from the property doc's own parent and property, so its operations are
// documented under Agile's sprintsSettings member.
val subResource: GapSubResourceDocRef = GapPropertySubResourceDocRef(propertyDoc.parent, propertyDoc.property)
subResource.doc {
    """**Beta API.** Sprints associated with the Agile Board.
"""
}
// Neither getAll nor create takes an id parameter. Both name Sprint as the returned type and pass
// the container along with it.
subResource.getAll {
    returns(container, Sprint::class)
}
subResource.create {
    returns(container, Sprint::class)
}
// One description string is shared by get, delete and update, so the three id parameters read the
// same. Changing it here changes all three.
val sprintId = "Database ID of the sprint."
subResource.get {
    idParam(sprintId)
    returns(container, Sprint::class)
}
// Unlike the other four sprint operations, delete declares only the id parameter and has no
// returns call.
subResource.delete {
    idParam(sprintId)
}
subResource.update {
    idParam(sprintId)
    returns(container, Sprint::class)
}
// The sub-resource is attached before the property doc is appended, so the entity receives the
// property together with its operations.
propertyDoc.subResource=subResource
entity.properties += propertyDoc
}
/*property*/ run {
val property = Agile::owner
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
// Like primary and default_, readOnly receives Markdown text; here it is the literal true in
// backticks.
propertyDoc.readOnly {
    """`true`
"""
}
propertyDoc.doc {
    """User who owns this Agile Board. It is automatically set to the currently signed in user.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Agile::status
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
// The default is a quoted string literal inside backticks. The enum meaning is explained only in
// the doc text below.
propertyDoc.default_ {
    """`"NEW"`
"""
}
propertyDoc.doc {
    """Status of Agile Board.
   
By default, this value is set to `"NEW"`, which is represented as the literal value `1` in the API (check [Board Statuses](#enums-2-boardstatus), in [Enums](#enums)).
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Agile::duplicateOf
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.default_ {
    """`null`
"""
}
propertyDoc.doc {
    """The Board from which this Agile Board is duplicated from. Null if the Board is not a duplicate.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Agile::name
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.doc {
    """Name of the Agile Board.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Agile::projects
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.doc {
    """Projects which are shown in this Agile Board.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Agile::columnSettings
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.default_ {
    """`null`
"""
}
// columnSettings is given both a default_ and an explicit readOnly value of false.
propertyDoc.readOnly {
    """`false`
"""
}
propertyDoc.doc {
    """Settings for the state columns of the Agile Board. This property holds information about how cards in the state columns are divided and how many Issues are allowed in each one of them.
   
If omitted in the request, the response will return `null`.
"""
}
entity.properties += propertyDoc
}
// Agile is added only now, holding 17 property docs from permittedGroups through columnSettings.
// The container therefore never receives a partly filled Agile entity.
container.entities += entity
}
/*entity*/ run {
// AgileStatus gets a doc text and four property docs (id, isResolved, styleBg, name), but no since
// call.
val entity = GapEntityDocRef(AgileStatus::class)
entity.doc {
    """Represents a state of an issue in a column of an Agile Board.
"""
}
/*property*/ run {
val property = AgileStatus::id
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.primary {
    """`1`, `8`, `64`, or `512`
"""
}
propertyDoc.readOnly {
    """`true`
"""
}
propertyDoc.doc {
    """The numeric ID of the status of the Issue.    
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = AgileStatus::isResolved
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
// readOnly is given as false here, while the other three AgileStatus properties are given as true.
// The flag is written out in each block rather than left unset.
propertyDoc.readOnly {
    """`false`
"""
}
// Several defaults in this entity are descriptions, such as "Based on id", rather than literal
// values. The default_ lambda accepts any text.
propertyDoc.default_ {
    """Based on `id`.
"""
}
propertyDoc.doc {
    """Whether the Issues in this state should be considered as resolved.
   
This property is always set to `false` when the value of `id` is `512` (which holds the string `"UNKNOWN"`), and is set to `true` in any other case.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = AgileStatus::styleBg
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.default_ {
    """`"#dbf8ce"`, `"#a2abf7"`, or `"#eaeaea"`, based on `isResolved`
"""
}
propertyDoc.readOnly {
    """`true`
"""
}
propertyDoc.doc {
    """Color of the status. It is set to `"#dbf8ce"` is `isResolved` is `true`, or to `"#eaeaea"` if `isResolved` is `false`. If `id` holds the string `"UNKNOWN"`, then it is set to `"#a2abf7"`.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = AgileStatus::name
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.default_ {
    """Based on `id`.
"""
}
propertyDoc.readOnly {
    """`true`
"""
}
propertyDoc.doc {
    """Name of the status.
"""
}
entity.properties += propertyDoc
}
container.entities += entity
}
/*entity*/ run {
// SprintsSettings is documented as its own entity with seven property docs, added in the order
// they appear below.
val entity = GapEntityDocRef(SprintsSettings::class)
entity.doc {
    """The general settings that are defined for a [serialized](#useful-types-4-serializedobject) sprint in this Agile Board.
"""
}
/*property*/ run {
val property = SprintsSettings::boardOrphansSprint
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.default_ {
    """`null`
"""
}
propertyDoc.doc {
    """The [identifier](#useful-types-4-serializedobject) of the special orphans sprint, i.e. the sprint where all unscheduled Tasks will be grouped in this Board.
   
If omitted in the request, the response will return `null`.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = SprintsSettings::defaultSprint
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.default_ {
    """`null`
"""
}
propertyDoc.doc {
    """The [identifier](#useful-types-4-serializedobject) of the default sprint of this Board, which is the sprint where unscheduled Issues will be placed.
   
If omitted in the request, the response will return `null`.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = SprintsSettings::disableSprints
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.default_ {
    """`false`
"""
}
propertyDoc.doc {
    """Whether this Agile Board allows to associate sprints and Issues.
   
If omitted in the request, this property will be set to `false` by default and the response will return `false`.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = SprintsSettings::isSprintsEnabled
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.default_ {
    """`false`
"""
}
propertyDoc.doc {
    """Whether to exclusively group the Issues in this Board using sprints and swimlanes. When set to `true`, this disables the swimlane's "by assignee" and ""by Query" swimlane definitions.
   
If omitted in the request, this property will be set to `false` by default and the response will return `false`.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
// SprintsSettings::hideOrphansSwimlane is a different reference from Agile::hideOrphansSwimlane
// and is checked only against this entity's list. The two same-named properties therefore do not
// trip the duplicate guard.
val property = SprintsSettings::hideOrphansSwimlane
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.default_ {
    """`false`
"""
}
propertyDoc.doc {
    """Whether to show an "Other" sprint where all the Tasks that are not associated with a sprint in the Board are grouped; if set to `false`, this sprint will not be displayed.
   
If omitted in the request, this property will be set to `false` by default and the response will return `false`.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = SprintsSettings::showHiddenSprints
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.default_ {
    """`false`
"""
}
propertyDoc.doc {
    """Whether to show additional buttons in the Board so the user can show or hide archived sprints.
   
If omitted in the request, this property will be set to `false` by default and the response will return `false`.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = SprintsSettings::highlightCurrentSprint
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.default_ {
    """`true`
"""
}
propertyDoc.doc {
    """Whether to highlight the current sprint in the Board.
   
If omitted in the request, this property will be set to `false` by default and the response will return `false`.
"""
}
entity.properties += propertyDoc
}
// This is the third entity appended, after AgileStatus and before Sprint.
container.entities += entity
}
/*entity*/ run {
// Sprint is the type named by the returns calls of the sprint sub-resource above. It is documented
// here with ten property docs.
val entity = GapEntityDocRef(Sprint::class)
entity.doc {
    """Represents a sprint of an Agile Board.
"""
}
/*property*/ run {
val property = Sprint::created
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.readOnly {
    """`true`
"""
}
propertyDoc.doc {
    """Timestamp of when the sprint was created.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Sprint::id
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
// primary is set to link text for the identifier, and the separate doc lambda below supplies the
// property's description.
propertyDoc.primary {
    """The [identifier](#useful-types-4-serializedobject) of the sprint.
"""
}
propertyDoc.doc {
    """Archiving state of the sprint.
   
This property is permanently set to `false` when calling the [POST AgileBoards](#agileboards-16-createandstartagilesprint) method, but can be edited later by calling the [POST AgileSprints](#agilesprints-25-updateagilesprint) method.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Sprint::start
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.doc {
    """Timestamp of when the sprint is/was scheduled to begin.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Sprint::finish
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.default_ {
    """`null`
"""
}
propertyDoc.doc {
    """Timestamp of when the sprint is/was scheduled to finish.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Sprint::defaultAgileURL
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.default_ {
    """`null`
"""
}
propertyDoc.doc {
    """Default URL from which this sprint can be linked from other parts of YouTrack.
   
This property is always set to `null` and can't be modified.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Sprint::uiURL
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.default_ {
    """`null`
"""
}
propertyDoc.doc {
    """Default URL from which this sprint can be linked from other parts of YouTrack.
   
This property is always set to `null` and can't be modified.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Sprint::updated
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.default_ {
    """`null`
"""
}
propertyDoc.doc {
    """Timestamp of the last update made to the sprint.
   
This property is always set to `null` and can't be modified.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Sprint::name
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.doc {
    """Name of the sprint.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Sprint::goal
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.doc {
    """Goal of the sprint.
"""
}
entity.properties += propertyDoc
}
/*property*/ run {
val property = Sprint::archived
check(entity.properties.none { it.property == property }) { "Property $property has already been declared." }
val propertyDoc = GapPropertyDocRef(entity.type, property)
propertyDoc.doc {
    """Whether the sprint is archived.
"""
}
entity.properties += propertyDoc
}
// Once Sprint is appended, the container holds all four entities before the resources region
// starts.
container.entities += entity
}

/*endregion entities*/


/*region resources*/

/*resource*/ run {
// The root resource pairs the documented entity class Agile with the REST implementation class
// AgileResource.
val resource = GapRootResourceDocRef(Agile::class, AgileResource::class)
resource.doc {
    """Agile Boards in YouTrack.
"""
}
// Shared by get, update and delete. getAll and create take no id.
val agileId = "Database ID of the agile board."
// Every operation except delete names Agile as its returned type, mirroring the sprint
// sub-resource's use of Sprint.
resource.getAll {
    returns(container, Agile::class)
}
resource.create {
    returns(container, Agile::class)
}
resource.get {
    idParam(agileId)
    returns(container, Agile::class)
}
resource.update {
    idParam(agileId)
    returns(container, Agile::class)
}
// As in the sprint sub-resource, delete has an id parameter but no returns call.
resource.delete {
    idParam(agileId)
}
// This is the only resource this object adds, and it is appended after all four entities.
container.resources += resource
}

/*endregion resources*/
}
}
