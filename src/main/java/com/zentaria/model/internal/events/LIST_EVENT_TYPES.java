package com.zentaria.model.internal.events;

/**
 * List event kinds. ANY subscribes to both; a fired event carries ADD or REMOVE.
 */
public enum LIST_EVENT_TYPES {
    ANY, ADD, REMOVE
}
