/*
 * Mutable property reference to the boolean XdAgile.updateableByProjectBased, supplying name,
 * getter signature ("Z" marks a boolean return) and owner class. get and set cast the receiver to
 * XdAgile; set also casts the value to Boolean, so a null or non-boolean value throws.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.youtrack.agile.persistence.XdAgile
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object UpdateableByProjectBased : MutablePropertyReference1() {
  override val name: String get() = "updateableByProjectBased"
  override fun getSignature(): String = "getUpdateableByProjectBased()Z"
  override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdAgile::class.java)
  override fun get(receiver: Any?): Any? = (receiver as XdAgile).updateableByProjectBased
  override fun set(receiver: Any?, value: Any?): Unit {
    (receiver as XdAgile).updateableByProjectBased = value as Boolean
  }
}
