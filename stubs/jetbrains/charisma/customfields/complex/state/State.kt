// Stand-in for the host: the state field type.
package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.customfields.complex.SingleStateFieldType
import jetbrains.charisma.customfields.plugin.XdCustomFieldType

val singleStateFieldType: XdCustomFieldType<*>
    @JvmName("singleStateFieldTypeValue") get() = SingleStateFieldType

fun getSingleStateFieldType(): XdCustomFieldType<*> = SingleStateFieldType
