// Stand-in for the host: a field of the query language (a custom field, a predefined field, a board).
package jetbrains.youtrack.api.parser;

import jetbrains.charisma.customfields.plugin.ValueRenderer;
import jetbrains.exodus.entitystore.Entity;

/** Java, so that callers read `presentation`, `valueRenderer`... as properties and field classes override the getters. */
public interface IField {
    String getPresentation();

    /** Renders the field's values; null when the field has no renderer. */
    ValueRenderer getValueRenderer();

    /** Whether the field is made from a custom-field prototype. */
    boolean isPrototyped();

    Entity getCustomFieldPrototype();

    /** Stays the same across locales; stored by settings that name a field. */
    String getUniqueId();
}
