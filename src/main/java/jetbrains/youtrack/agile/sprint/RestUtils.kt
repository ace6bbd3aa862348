/*
 * Builds a lazy read-only collection resource factory, capturing the reified Target class so
 * callers need not pass it.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory

inline fun <Type : Entity, reified Target : Entity> lazyEntitiesCollectionResourceFactory(noinline findById: (id: String) -> Target?): ReadOnlyResourceFactory<Type, Collection<Target>> =
    LazyEntitiesCollectionResourceFactory<Type, Target>(findById, Target::class)
