// Stand-in for the host's persistence library: meta-data of an entity type's stored properties.
package jetbrains.exodus.query.metadata

interface PropertyMetaData {
    val name: String
}

open class SimplePropertyMetaDataImpl(override val name: String, val primitiveTypeName: String?) : PropertyMetaData

open class EntityMetaData(val type: String, private val properties: Map<String, PropertyMetaData> = emptyMap()) {
    fun getPropertyMetaData(name: String): PropertyMetaData? = properties[name]
}
