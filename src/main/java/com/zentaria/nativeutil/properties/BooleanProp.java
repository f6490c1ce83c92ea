package com.zentaria.nativeutil.properties;

/** An on/off choice; the value is "on" or "off". */
public class BooleanProp extends ChoiceProp {

    public BooleanProp(String name, String description, boolean defaultValue) {
        // The values "on"/"off" are offered with the labels "On"/"Off".
        super(name, description, defaultValue ? "on" : "off", new String[] {"on", "off"}, new String[] {"On", "Off"});
    }

    /** editable false: the value is set by the program, not by the user. */
    public BooleanProp(String name, String description, boolean defaultValue, boolean editable) {
        this(name, description, defaultValue);
        setEditable(editable);
    }

    /** Stores "on"/"off"; also accepts true/false, 1/0 and a Boolean. */
    @Override
    protected Object convert(Object v) {
        // The base conversion runs first. Only "true"/"1" and "false"/"0" are mapped; any other
        // text passes through.
        Object s = super.convert(v);
        if ("true".equals(s) || "1".equals(s))
            return "on";
        if ("false".equals(s) || "0".equals(s))
            return "off";
        return s;
    }
}
