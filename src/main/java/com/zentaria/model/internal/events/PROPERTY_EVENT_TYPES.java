package com.zentaria.model.internal.events;

/**
 * Property event kinds. ANYPROPERTY subscribes to every property of the source; a fired event
 * carries PROPERTY.
 */
public enum PROPERTY_EVENT_TYPES {
    /**
     * Handlers may register for ANYPROPERTY, but PropertyEvent.getEventType always returns
     * PROPERTY.
     */
    PROPERTY, ANYPROPERTY
}
