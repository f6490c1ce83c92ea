package com.zentaria.model.internal.events;

/**
 * Entity event kinds: the active flag changed, a numbered attribute changed, the entity is removed.
 */
public enum ENTITY_EVENT_TYPES {
    /**
     * ATTRIBUTE is fired through fireAttributeEvent, which carries the attribute id;
     * fireEntityEvent rejects it.
     */
    ACTIVE, ATTRIBUTE, REMOVE
}
