package com.zentaria.core.props;

/** A named group of properties that contributes to a feature's property registry. */
public abstract class AbstractPropCollector {
    private final String tag;
    private final String name;

    /**
     * tag and name are fixed once the collector is made.
     */
    protected AbstractPropCollector(String tag, String name) {
        this.tag = tag;
        this.name = name;
    }
}
