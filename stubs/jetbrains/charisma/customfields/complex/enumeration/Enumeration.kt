// Stand-in for the host: the enum field types.
package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.complex.MultiEnumFieldType
import jetbrains.charisma.customfields.complex.SingleEnumFieldType
import jetbrains.charisma.customfields.plugin.XdCustomFieldType

val singleEnumFieldType: XdCustomFieldType<*>
    @JvmName("singleEnumFieldTypeValue") get() = SingleEnumFieldType
val multiEnumFieldType: XdCustomFieldType<*> get() = MultiEnumFieldType

fun getSingleEnumFieldType(): XdCustomFieldType<*> = SingleEnumFieldType
