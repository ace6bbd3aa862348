// Stand-in for the host: the bundle and user field types.
@file:JvmName("ComplexTypes")
package jetbrains.charisma.customfields.complex

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType
import jetbrains.charisma.customfields.plugin.BundleFieldType
import jetbrains.charisma.customfields.plugin.UserFieldTypeImpl

internal object SingleEnumFieldType : BundleFieldType("enum[1]", false), SingleBundleFieldType
internal object MultiEnumFieldType : BundleFieldType("enum[*]", true)
internal object SingleStateFieldType : BundleFieldType("state[1]", false), SingleBundleFieldType
internal object SingleVersionFieldType : BundleFieldType("version[1]", false), SingleBundleFieldType
internal object MultiVersionFieldType : BundleFieldType("version[*]", true)
internal object SingleOwnedFieldType : BundleFieldType("ownedField[1]", false), SingleBundleFieldType
internal object SingleBuildFieldType : BundleFieldType("build[1]", false), SingleBundleFieldType
internal object SingleUserFieldType : UserFieldTypeImpl("user[1]", false)
internal object MultiUserFieldType : UserFieldTypeImpl("user[*]", true)
