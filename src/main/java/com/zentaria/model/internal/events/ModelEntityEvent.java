package com.zentaria.model.internal.events;

import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PrimitiveModelEntity;

/**
 * An entity was (de)activated, is being removed, or one of its numbered attributes changed
 * (old and new values are set only for ATTRIBUTE).
 */
public class ModelEntityEvent {
    private final String tag;
    private final ModelEventManager eventManager;
    private final ENTITY_EVENT_TYPES eventType;
    private final PrimitiveModelEntity object;
    private final Object oldValue;
    private final Object newValue;

    public ModelEntityEvent(String tag, ModelEventManager eventManager, ENTITY_EVENT_TYPES eventType,
            PrimitiveModelEntity object, Object oldValue, Object newValue) {
        // tag is the registration key, not the entity's tag; one handler can use it to tell its
        // registrations apart.
        this.tag = tag;
        this.eventManager = eventManager;
        this.eventType = eventType;
        this.object = object;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /** The key the handler was registered with. */
    public String getTag() {
        return tag;
    }

    /** The entity that changed. */
    public PrimitiveModelEntity getObject() {
        return object;
    }

    /** The list holding the changed entity, or null when its container is not a list. */
    @SuppressWarnings("rawtypes")
    public ModelEntityList getList() {
        // Looked up from the entity's container when called, not when the event was fired.
        return ModelEventManager.listOf(object);
    }

    /**
     * Null unless the event is ATTRIBUTE.
     */
    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
