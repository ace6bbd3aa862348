// Stand-in for the host: the version field types.
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.complex.MultiVersionFieldType
import jetbrains.charisma.customfields.complex.SingleVersionFieldType
import jetbrains.charisma.customfields.plugin.XdCustomFieldType

val singleVersionFieldType: XdCustomFieldType<*> get() = SingleVersionFieldType
val multiVersionFieldType: XdCustomFieldType<*> get() = MultiVersionFieldType
