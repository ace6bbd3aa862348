// Stand-in for the host's persistence library: a listener of one entity type's changes.
package jetbrains.exodus.entitystore

import jetbrains.exodus.database.IEntityListener

open class EntityAdapter<T : Entity> : IEntityListener<T>
