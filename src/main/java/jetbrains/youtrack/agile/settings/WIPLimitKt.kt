/*
 * Declares the nullable integer delegate that WIPLimit uses for min and max, created through
 * doCreateNullableDelegate with wipLimitIntegerDefault.
 */
@file:JvmName("WIPLimitKt")

package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.gaprest.db.DatabaseEntity

fun <Type : DatabaseEntity, Self : DelegateProvider<in Type>>
        Self.wip_limit_integer_nullable(): Delegate<Type, Int?> = doCreateNullableDelegate(wipLimitIntegerDefault)
