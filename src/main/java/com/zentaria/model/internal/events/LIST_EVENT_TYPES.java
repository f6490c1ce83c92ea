package com.zentaria.model.internal.events;

/**
 * List event kinds. ANY subscribes to all; a fired event carries ADD, REMOVE or MOVE.
 */
public enum LIST_EVENT_TYPES {
    /**
     * A registration with ANY matches whatever type fireListEvent is given; the others match only
     * their own type.
     */
    ANY, ADD, REMOVE, MOVE
}
