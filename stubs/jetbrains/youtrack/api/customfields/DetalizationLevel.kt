// Stand-in for the host: how much of a value a rendering shows.
package jetbrains.youtrack.api.customfields

enum class DetalizationLevel { FULL, PRIMITIVE, PRIMITIVE_NO_LOCALIZATION }
