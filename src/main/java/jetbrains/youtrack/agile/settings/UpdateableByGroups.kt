/*
 * Read-only property reference to XdAgile.updateableByGroups, giving reflective callers its name,
 * JVM getter signature and owner class; get casts the receiver to XdAgile, so any other receiver
 * throws ClassCastException.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.youtrack.agile.persistence.XdAgile
import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object UpdateableByGroups : PropertyReference1() {
  override val name: String get() = "updateableByGroups"
  override fun getSignature(): String = "getUpdateableByGroups()Lkotlinx/dnq/query/XdMutableQuery;"
  override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdAgile::class.java)
  override fun get(receiver: Any?): Any? = (receiver as XdAgile).updateableByGroups
}
