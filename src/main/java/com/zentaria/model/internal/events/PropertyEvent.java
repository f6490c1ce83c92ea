package com.zentaria.model.internal.events;

import com.zentaria.model.internal.PrimitiveModelEntity;

/**
 * A property of an entity changed. The model gives the values in the form the handlers read: a
 * String for choice, boolean and number kinds, the resolved entity for a reference (the choice
 * string when it names none), a List of entities for a reference array, a one-row String[][] for
 * a string array.
 */
public class PropertyEvent {
    private final String tag;
    private final ModelEventManager eventManager;
    private final PrimitiveModelEntity object;
    private final String propName;
    private final Object oldValue;
    private final Object newValue;

    /**
     * The values are stored as given and not copied, so an array or List passed in stays shared
     * with the caller.
     */
    public PropertyEvent(String tag, ModelEventManager eventManager, PrimitiveModelEntity object, String propName,
            Object oldValue, Object newValue) {
        this.tag = tag;
        this.eventManager = eventManager;
        this.object = object;
        this.propName = propName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /** The key the handler was registered with. */
    public String getTag() {
        return tag;
    }

    public ModelEventManager getEventManager() {
        return eventManager;
    }

    /**
     * This is always PROPERTY, even for a handler registered with ANYPROPERTY. Use getPropName to
     * tell which property changed.
     */
    public PROPERTY_EVENT_TYPES getEventType() {
        return PROPERTY_EVENT_TYPES.PROPERTY;
    }

    /** The entity whose property changed. */
    public PrimitiveModelEntity getObject() {
        return object;
    }

    public String getPropName() {
        return propName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    /**
     * Typed as Object because the shape depends on the property kind (see the class comment). Cast
     * it per kind.
     */
    public Object getNewValue() {
        return newValue;
    }
}
