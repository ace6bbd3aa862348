/*
 * Exposes a value of a bundle-backed field over REST and writes changes into the field bundles
 * that the agile entity uses for the field's prototype. updateValue converts the incoming entity
 * with asNamed, uses isChanged to find any provided property that differs, checks editability and
 * then edits the matching element in each bundle. newBundleValue adds the incoming name to each
 * updatable bundle unless some bundle already holds it. Only properties the incoming value
 * provides are compared or copied.
 */
package jetbrains.youtrack.agile.settings

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import jetbrains.charisma.customfields.complex.state.StateBundleElement
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.agile.persistence.getAllFieldBundles
import jetbrains.youtrack.agile.persistence.isValueEditable
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

@RestPublic
abstract class DatabaseAttributeValue : DatabaseEntity(), AttributeValue {
    abstract val isResolved: Boolean

    fun isBundleElementEditable(): Boolean {
        // Throws a NullPointerException if this value has no name.
        return agileEntity.isValueEditable(field, name!!)
    }

    fun bundles(): Iterable<XdBundle<*>> {
        // The field must have a custom field prototype, or this throws a NullPointerException.
        return agileEntity.getAllFieldBundles(field.customFieldPrototype!!.toXd<XdCustomFieldPrototype>())
    }

    fun Iterable<XdBundle<*>>.updateBundles(that: DatabaseAttributeValue) {
        forEach {
            assertCanCreateElement(it)
            val bundle = it as XdFieldBundle<*>
            // The lookup uses this value's current name, not the incoming one, so a rename does
            // not affect it. A bundle with no element of that name is skipped.
            val element = bundle.children.query(XdField::name eq name).firstOrNull() ?: return@forEach
            if (that.provides(DatabaseAttributeValue::name)) {
                element.name = that.name!!
            }
            if (element is XdLocalizableField && that.provides(DatabaseAttributeValue::presentation)) {
                // This runs after the rename. When the element has no localized name, the
                // presentation overwrites the name that was just set.
                if (element.localizedName.isNullOrEmpty()) {
                    element.name = that.presentation!!
                } else {
                    element.localizedName = that.presentation
                }
            }
            if (element is StateBundleElement && that.provides(DatabaseAttributeValue::isResolved)) {
                element.isResolved = that.isResolved
            }
        }
    }

    private fun assertCanCreateElement(bundle: XdBundle<*>) {
        if (bundle !is XdFieldBundle<*>) {
            // This is a plain IllegalStateException, not a REST error. It stops the loop at the
            // first non-field bundle.
            throw IllegalStateException("Can't create new element in user bundle")
        }
    }

    fun newBundleValue(updated: Entity) {
        val that = updated.asNamed()
        val thatName = that.name ?: throw BadRequestException("Name required for attribute value " + updated.javaClass.simpleName)
        // Adding a name that any bundle already has is a silent no-op, not an error.
        if (bundles().any { it.findElement(thatName) != null }) {
            return
        }
        getUpdatableBundles().forEach {
            assertCanCreateElement(it)
            val bundle = it as XdFieldBundle<*>
            val element: XdEntity = it.findElement(thatName) ?: bundle.createElement(thatName)
            if (element is XdState && that.provides(DatabaseAttributeValue::isResolved)) {
                element.isResolved = that.isResolved
            }
        }
    }

    /**
     * Keeps field bundles that the caller may update and that have no unfinished user action job.
     * Throws Forbidden when none is left, so callers never get an empty list.
     */
    fun getUpdatableBundles(): Iterable<XdBundle<*>> {
        val bundles = bundles().filter {
            it is XdFieldBundle<*> && it.isAccessible(Operation.UPDATE) &&
                    !userActionJobContainer.hasNotFinishedJobForEntity(it.entity)
        }
        if (bundles.isEmpty()) {
            throw ForbiddenException()
        }
        return bundles
    }

    fun updateValue(updated: Entity) {
        val that = updated.asNamed()

        if (isChanged(that)) {
            // The editability check runs only when something changed. Resending identical values
            // therefore succeeds even without edit rights.
            if (!isBundleElementEditable()) {
                throw ForbiddenException()
            }
            bundles().updateBundles(that)
        }
    }

    /**
     * For example, an incoming value that provides only name "Done" while this name is "Open"
     * counts as changed. Its presentation and isResolved are ignored because they are not
     * provided.
     */
    open fun isChanged(that: DatabaseAttributeValue): Boolean = that.provides(DatabaseAttributeValue::presentation) && that.presentation != presentation
            || that.provides(DatabaseAttributeValue::name) && that.name != name
            || that.provides(DatabaseAttributeValue::isResolved) && that.isResolved != isResolved

    // Accepts only entities that are attribute values or at least carry a name
    fun Entity.asNamed(): DatabaseAttributeValue = if (this !is DatabaseAttributeValue && !provides(DatabaseAttributeValue::name))
        throw BadRequestException()
    else
        this as DatabaseAttributeValue
}
