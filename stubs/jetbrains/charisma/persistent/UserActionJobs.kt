// Stand-in for the host: the background job container under the name some callers import it by.
package jetbrains.charisma.persistent

typealias UserActionJobContainer = jetbrains.charisma.persistence.customfields.UserActionJobContainer
