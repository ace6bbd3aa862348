// Stand-in for the host: the type of the container of user action jobs under the name its users import.
package jetbrains.charisma.persistent

typealias UserActionJobContainer = jetbrains.charisma.persistence.customfields.UserActionJobContainer
