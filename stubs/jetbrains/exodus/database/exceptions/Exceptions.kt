// Stand-in for the host's persistence library: the errors a failed flush throws.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.entitystore.Entity

open class DataIntegrityViolationException(message: String, val entity: Entity? = null) : RuntimeException(message)

class UserConstraintValidationException(message: String, entity: Entity? = null) : DataIntegrityViolationException(message, entity) {
    constructor(message: String) : this(message, null)
}

class ConstraintsValidationException(val causes: Set<DataIntegrityViolationException>) :
    RuntimeException(causes.joinToString("; ") { it.message ?: "" }) {
    constructor(cause: DataIntegrityViolationException) : this(setOf(cause))
}
