/*
 * Read-only property reference to XdAgile.updateableByUsers with its name, JVM getter signature
 * and owner class; get casts the receiver to XdAgile, so any other receiver throws
 * ClassCastException.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.youtrack.agile.persistence.XdAgile
import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object UpdateableByUsers : PropertyReference1() {
  override val name: String get() = "updateableByUsers"
  override fun getSignature(): String = "getUpdateableByUsers()Lkotlinx/dnq/query/XdMutableQuery;"
  override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdAgile::class.java)
  override fun get(receiver: Any?): Any? = (receiver as XdAgile).updateableByUsers
}
