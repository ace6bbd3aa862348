// Stand-in for the host's persistence library: entity id "typeId-localId".
package jetbrains.exodus.entitystore

data class PersistentEntityId(private val type: Int, private val local: Long) : EntityId {
    override fun getTypeId() = type
    override fun getLocalId() = local
    override fun compareTo(other: EntityId) = compareValuesBy(this, other, { it.typeId }, { it.localId })
    override fun toString() = "$type-$local"

    companion object {
        fun parse(id: String): EntityId? = id.split('-').takeIf { it.size == 2 }?.let {
            val t = it[0].toIntOrNull()
            val l = it[1].toLongOrNull()
            if (t != null && l != null) PersistentEntityId(t, l) else null
        }
    }
}
