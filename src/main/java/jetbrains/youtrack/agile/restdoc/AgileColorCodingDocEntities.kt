/*
 * Registers REST documentation for the agile board color-coding entities: the ColorCoding base,
 * its field-based and project-based variants, and the ProjectColor setting used per project. Each
 * entity doc is built as a GapEntityDocRef and given a description. Its documented properties are
 * then checked against those already declared, flagged primary and attached. Only then is the
 * entity doc appended to the container's entity list.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.ColorCoding
import jetbrains.youtrack.agile.settings.FieldBasedColorCoding
import jetbrains.youtrack.agile.settings.ProjectBasedColorCoding
import jetbrains.youtrack.agile.settings.ProjectColor
import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapEntityDocRef
import jetbrains.youtrack.gaprest.doc.model.GapPropertyDocRef

/**
 * Implementing the function type lets this object be handed over as a (GapDocContainer) -> Unit
 * callback and run by invoking it with the target container.
 */
internal object AgileColorCodingDocEntities : ( GapDocContainer ) -> Unit
{
	override fun invoke( container : GapDocContainer )
	{
		// All entity docs go into the container's own collection, so this object keeps no state of
		// its own between calls.
		val entities = container.entities

		// ColorCoding entity doc
		val colorCodingEntityDoc = GapEntityDocRef( ColorCoding::class )
		colorCodingEntityDoc.doc { "Describe rules according to which different colors are used for cards on agile board." }
		entities.add( colorCodingEntityDoc )

		// FieldBasedColorCoding
		val fieldBasedColorCodingEntityDoc = GapEntityDocRef( FieldBasedColorCoding::class )
		fieldBasedColorCodingEntityDoc.doc { "Allows to set card's color based on a value of some custom field." }

		// FieldBasedColorCoding:fieldValue property
		val fieldValueProperty = FieldBasedColorCoding::fieldValue
		// A property already present on this entity doc makes registration stop with
		// IllegalStateException instead of documenting it twice.
		if ( fieldBasedColorCodingEntityDoc.properties.any { it.property == fieldValueProperty } )
			throw IllegalStateException( "Property ${fieldValueProperty} has already been declared." )
		// The property doc is bound to the owning entity's type and the Kotlin property reference,
		// the same reference the duplicate check compares against.
		val fieldValueProp = GapPropertyDocRef( fieldBasedColorCodingEntityDoc.type, fieldValueProperty )
		fieldValueProp.primary { true }
		fieldValueProp.doc { "Sets card color based on this custom field." }

		fieldBasedColorCodingEntityDoc.properties.add( fieldValueProp )

		// The entity is appended only after its property list is complete.
		entities.add( fieldBasedColorCodingEntityDoc )


		// ProjectBasedColorCoding
		val projectBasedColorCodingEntityDoc = GapEntityDocRef( ProjectBasedColorCoding::class )
		projectBasedColorCodingEntityDoc.doc { "Allows to set card's color based on it's project" }

		// ProjectBasedColorCoding:projectValue property
		val projectValueProperty = ProjectBasedColorCoding::projectValue
		if ( projectBasedColorCodingEntityDoc.properties.any { it.property == projectValueProperty } )
			throw IllegalStateException( "Property ${projectValueProperty} has already been declared." )
		val projectValueProp = GapPropertyDocRef( projectBasedColorCodingEntityDoc.type, projectValueProperty )
		projectValueProp.primary { true }
		projectValueProp.doc { "Collection of per-project color settings" }

		projectBasedColorCodingEntityDoc.properties.add( projectValueProp )

		entities.add( projectBasedColorCodingEntityDoc )


		// ProjectColor entity doc
		val projectColorEntityDoc = GapEntityDocRef( ProjectColor::class )
		projectColorEntityDoc.doc { "Represent color setting for one project on the board." }

		// ProjectColor:project property
		val projectProperty = ProjectColor::project
		if ( projectColorEntityDoc.properties.any { it.property == projectProperty } )
			throw IllegalStateException( "Property ${projectProperty} has already been declared." )
		val projectProp = GapPropertyDocRef( projectColorEntityDoc.type, projectProperty )
		projectProp.primary { true }
		projectProp.doc { "A project, to which color this setting describes." }

		projectColorEntityDoc.properties.add( projectProp )


		// ProjectColor:colorCode property
		val colorCodeProperty = ProjectColor::colorCode
		// This check also sees the project property added just above, so documenting the same
		// reference twice on ProjectColor would throw here.
		if ( projectColorEntityDoc.properties.any { it.property == colorCodeProperty } )
			throw IllegalStateException( "Property ${colorCodeProperty} has already been declared." )
		val colorCodeProp = GapPropertyDocRef( projectColorEntityDoc.type, colorCodeProperty )
		colorCodeProp.primary { true }
		colorCodeProp.doc { "A color, that issues of this project will have on the board." }

		projectColorEntityDoc.properties.add( colorCodeProp )

		// ProjectColor is registered last, after both of its properties have been attached.
		entities.add( projectColorEntityDoc )
	}

}
