// Stand-in for the host: a value of a state field, resolved or not.
package jetbrains.charisma.customfields.complex.state

interface StateBundleElement {
    var isResolved: Boolean
}
