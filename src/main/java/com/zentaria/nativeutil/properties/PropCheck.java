package com.zentaria.nativeutil.properties;

/**
 * Root of the value checks. A check says which values are valid, may offer a list of allowed
 * values with one description each (a description starting with "#" is literal text, otherwise a
 * resource key), and may name the properties its allowed values depend on.
 */
public abstract class PropCheck {
    private String[] dependProps;

    public abstract boolean isValid(String value);

    /** An array is valid when each entry is. */
    public boolean isValid(String[] values) {
        // A null array is invalid, while an empty array is valid because no entry fails.
        if (values == null)
            return false;
        for (String v : values)
            if (!isValid(v))
                return false;
        return true;
    }

    /** The allowed values, or null when any text passing isValid is allowed. */
    public String[] getAllowedValues() {
        return null;
    }

    /** One description per allowed value, in the same order. */
    public String[] getDescriptions() {
        String[] allowed = getAllowedValues();
        if (allowed == null)
            return null;
        // By default each value describes itself as literal text, e.g. "a" gives "#a".
        String[] d = new String[allowed.length];
        for (int i = 0; i < allowed.length; i++)
            d[i] = "#" + allowed[i];
        return d;
    }

    /** The description of one allowed value; "#" + the value itself when it is not offered. */
    public String getDescription(String value) {
        String[] allowed = getAllowedValues();
        String[] descr = getDescriptions();
        // Matching stops at the shorter of the two arrays. A value that is not matched, or null,
        // comes back as "#" + value, e.g. "#null".
        if (allowed != null && descr != null)
            for (int i = 0; i < allowed.length && i < descr.length; i++)
                if (allowed[i].equals(value))
                    return descr[i];
        return "#" + value;
    }

    /** Human-readable description of what is valid. */
    public abstract String[] describeValid();

    /** A default the check proposes, or null when it has none. */
    public Object getDefaultValue() {
        String[] allowed = getAllowedValues();
        // The first allowed value is proposed; with no list, or an empty one, the result is null.
        return allowed != null && allowed.length > 0 ? allowed[0] : null;
    }

    public void setAllowedValuesDependProps(String[] props) {
        // The list is copied on the way in and out, so callers cannot change the stored one.
        this.dependProps = props == null ? null : props.clone();
    }

    /** Recomputes allowed values kept between changes of the allowedValuesDependProps; most checks compute them when asked. */
    public void updateAllowedValues() {
    }

    /** Names of the properties whose change changes the allowed values, or null. */
    public String[] allowedValuesDependProps() {
        return this.dependProps == null ? null : this.dependProps.clone();
    }
}
