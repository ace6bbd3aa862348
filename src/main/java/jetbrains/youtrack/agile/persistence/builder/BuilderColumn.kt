package jetbrains.youtrack.agile.persistence.builder

/**
 * A column for the builder: the values it shows (the first names the column) and its WIP limits.
 */
class BuilderColumn(val names: List<String>, val min: Int? = null, val max: Int? = null) {
    constructor(name: String, min: Int? = null, max: Int? = null) : this(listOf(name), min, max)
}
