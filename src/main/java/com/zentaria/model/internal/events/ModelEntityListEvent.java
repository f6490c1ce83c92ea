package com.zentaria.model.internal.events;

import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PrimitiveModelEntity;

/**
 * A member was added to (ADD) or removed from (REMOVE) a list.
 */
public class ModelEntityListEvent {
    private final String tag;
    private final ModelEventManager eventManager;
    private final LIST_EVENT_TYPES eventType;
    private final ModelEntityList<?> list;
    private final PrimitiveModelEntity object;

    public ModelEntityListEvent(String tag, ModelEventManager eventManager, LIST_EVENT_TYPES eventType,
            ModelEntityList<?> list, PrimitiveModelEntity object) {
        // tag is the registration key handed on by the manager, not the tag of the list or the
        // member.
        this.tag = tag;
        this.eventManager = eventManager;
        this.eventType = eventType;
        this.list = list;
        this.object = object;
    }

    /** The key the handler was registered with. */
    public String getTag() {
        return tag;
    }

    public ModelEventManager getEventManager() {
        return eventManager;
    }

    /**
     * Can also be MOVE when fireListEvent passes it.
     */
    public LIST_EVENT_TYPES getEventType() {
        return eventType;
    }

    /** The member added or removed. */
    public PrimitiveModelEntity getObject() {
        return object;
    }

    /** Raw, so callers can hand it on as a list of the element type they know. */
    @SuppressWarnings("rawtypes")
    public ModelEntityList getList() {
        return list;
    }
}
