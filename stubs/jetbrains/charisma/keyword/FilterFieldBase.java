// Stand-in for the host: the id and presentation of a filter field.
package jetbrains.charisma.keyword;

import jetbrains.youtrack.api.parser.IField;

/** Java, so that callers read `id` and `baseField` as properties while subclasses override `getId()`. */
public abstract class FilterFieldBase {
    private final IField baseField;

    protected FilterFieldBase(IField baseField) {
        this.baseField = baseField;
    }

    /** The field; null only for a filter field made empty, to be filled from a request. */
    public IField getBaseField() {
        return baseField;
    }

    public String getId() {
        return baseField == null ? "" : baseField.getUniqueId();
    }

    public String getPresentation() {
        return baseField == null ? null : baseField.getPresentation();
    }
}
