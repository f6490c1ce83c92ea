package com.zentaria.model.internal.events;

import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.operations.ISolverOperation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The model's event registry. A registration is (source, event type, filter, listener feature, key);
 * the filter is a property name, a member operation id plus property name, or an attribute id.
 * Adding the same registration twice keeps one; removing matches the same tuple. A list as the
 * source of a property or entity registration stands for any member of the list.
 * <p>
 * Events are delivered synchronously on the thread that changes the model, in the order the
 * registrations were added, over a snapshot: handlers may add and remove registrations while an
 * event is delivered (a registration removed meanwhile gets nothing). A handler's exception goes
 * to the caller of the change. Delivery calls the listener's operation
 * {@code handleEvent(event, enclosing sequence, listener)} with the event's tag set to the key.
 * <p>
 * The last boolean of the add/remove methods is passed as false by every caller; it does not
 * change the registration.
 */
public class ModelEventManager {

    /**
     * Record equality over all seven components lets the set drop duplicates. It also means
     * removal finds a registration only with the same tuple, key included. A null operationId or
     * propName means no filter; attributeId -1 marks a registration without an attribute.
     */
    private record Registration(PrimitiveModelEntity source, Enum<?> type, String operationId, String propName,
            int attributeId, PropFeature listener, String key) {
    }

    /**
     * The insertion order of this set is the delivery order.
     */
    private final Set<Registration> registrations = new LinkedHashSet<>();
    /**
     * Kept apart from registrations: a multiphysics event goes to every feature here, with no
     * source or filter.
     */
    private final Set<SolverFeature> multiphysicsListeners = new LinkedHashSet<>();

    // ---- property registrations

    /** Any property (ANYPROPERTY) of source, or of any member when source is a list. */
    public void addPropertyEventHandler(PrimitiveModelEntity source, PROPERTY_EVENT_TYPES type, PropFeature listener,
            String key, boolean flag) {
        // With propName null this matches every property of source, whatever the type.
        add(source, type, null, null, -1, listener, key);
    }

    /** Property propName of source (type PROPERTY), or every property (ANYPROPERTY). */
    public void addPropertyEventHandler(PrimitiveModelEntity source, PROPERTY_EVENT_TYPES type, String propName,
            PropFeature listener, String key, boolean flag) {
        add(source, type, null, propName, -1, listener, key);
    }

    /** Property propName of every member of list whose operation id is operationId. */
    public void addPropertyEventHandler(ModelEntityList<?> list, PROPERTY_EVENT_TYPES type, String operationId,
            String propName, PropFeature listener, String key, boolean flag) {
        // With operationId null, every member of list matches.
        add(list, type, operationId, propName, -1, listener, key);
    }

    public void removePropertyEventHandler(PrimitiveModelEntity source, PROPERTY_EVENT_TYPES type,
            PropFeature listener, String key, boolean flag) {
        // Matches only a registration with null operation id and property name, and the key must
        // equal the one used when adding.
        registrations.remove(new Registration(source, type, null, null, -1, listener, key));
    }

    public void removePropertyEventHandler(ModelEntityList<?> list, PROPERTY_EVENT_TYPES type, String operationId,
            String propName, PropFeature listener, String key, boolean flag) {
        registrations.remove(new Registration(list, type, operationId, propName, -1, listener, key));
    }

    // ---- list registrations

    public void addListEventHandler(ModelEntityList<?> list, LIST_EVENT_TYPES type, PropFeature listener, String key,
            boolean flag) {
        add(list, type, null, null, -1, listener, key);
    }

    public void removeListEventHandler(ModelEntityList<?> list, LIST_EVENT_TYPES type, PropFeature listener,
            String key, boolean flag) {
        registrations.remove(new Registration(list, type, null, null, -1, listener, key));
    }

    // ---- entity registrations

    /** ACTIVE or REMOVE of source, or of any member when source is a list. */
    public void addEntityEventHandler(PrimitiveModelEntity source, ENTITY_EVENT_TYPES type, PropFeature listener,
            String key, boolean flag) {
        add(source, type, null, null, -1, listener, key);
    }

    /** Attribute attributeId (type ATTRIBUTE) of source. */
    public void addEntityEventHandler(PrimitiveModelEntity source, ENTITY_EVENT_TYPES type, int attributeId,
            PropFeature listener, String key, boolean flag) {
        // When source is a list, member attribute changes match too, since delivery compares with
        // the member's list.
        add(source, type, null, null, attributeId, listener, key);
    }

    public void removeEntityEventHandler(PrimitiveModelEntity source, ENTITY_EVENT_TYPES type, PropFeature listener,
            String key, boolean flag) {
        registrations.remove(new Registration(source, type, null, null, -1, listener, key));
    }

    public void removeEntityEventHandler(PrimitiveModelEntity source, ENTITY_EVENT_TYPES type, int attributeId,
            PropFeature listener, String key, boolean flag) {
        // attributeId must equal the one it was added with; the other overload removes only -1
        // registrations.
        registrations.remove(new Registration(source, type, null, null, attributeId, listener, key));
    }

    // ---- multiphysics

    public void addMultiphysicsEventHandler(SolverFeature feature) {
        // Null is ignored. Because this is a set, a feature added twice is called once.
        if (feature != null) {
            multiphysicsListeners.add(feature);
        }
    }

    /** Sends evt to every registered feature through handleEvent(MultiphysicsEvent, seq, feature). */
    public void fireMultiphysicsEvent(MultiphysicsEvent evt) {
        // A snapshot, so handlers may add or remove features during delivery. The contains check
        // skips a feature removed meanwhile.
        for (SolverFeature feature : new ArrayList<>(multiphysicsListeners)) {
            if (multiphysicsListeners.contains(feature)) {
                operationOf(feature).handleEvent(evt, sequenceOf(feature), feature);
            }
        }
    }

    // ---- firing (called by the model)

    /**
     * Property propName of source changed. The values are passed on as given, so give them in the
     * form described at {@link PropertyEvent} (the old one resolved before the change).
     */
    public void firePropertyEvent(PropFeature source, String propName, Object oldValue, Object newValue) {
        ModelEntityList<?> list = listOf(source);
        // A direct registration matches only without an operation id. A list registration matches
        // members of that list, and with an operation id only members whose operation id equals
        // it. A null propName or ANYPROPERTY matches any property.
        List<Registration> hits = select(r -> r.type() instanceof PROPERTY_EVENT_TYPES
                && (r.type() == PROPERTY_EVENT_TYPES.ANYPROPERTY || r.propName() == null
                        || r.propName().equals(propName))
                && (r.source() == source && r.operationId() == null || r.source() == list
                        && (r.operationId() == null || r.operationId().equals(source.getOperationID()))));
        for (Registration r : hits) {
            if (registrations.contains(r)) {
                // The listener must be a SolverFeature whose operation is an ISolverOperation;
                // otherwise a cast throws ClassCastException to the caller of the change.
                operationOf(r.listener()).handleEvent(
                        new PropertyEvent(r.key(), this, source, propName, oldValue, newValue),
                        sequenceOf(r.listener()), (SolverFeature) r.listener());
            }
        }
    }

    /** ACTIVE after the active flag of source changed, REMOVE before source is detached. */
    public void fireEntityEvent(PrimitiveModelEntity source, ENTITY_EVENT_TYPES type) {
        if (type == ENTITY_EVENT_TYPES.ATTRIBUTE) {
            // ATTRIBUTE needs an attribute id, and this method has no parameter for one.
            throw new IllegalArgumentException("Attribute events are fired with fireAttributeEvent");
        }
        // -1 matches only registrations added without an attribute id.
        deliverEntityEvent(source, type, -1, null, null);
    }

    /** Attribute attributeId of source changed from oldValue to newValue. */
    public void fireAttributeEvent(PrimitiveModelEntity source, int attributeId, Object oldValue, Object newValue) {
        deliverEntityEvent(source, ENTITY_EVENT_TYPES.ATTRIBUTE, attributeId, oldValue, newValue);
    }

    /** member was added to (ADD), removed from (REMOVE) or moved within (MOVE) list. */
    public void fireListEvent(ModelEntityList<?> list, LIST_EVENT_TYPES type, PrimitiveModelEntity member) {
        // Only registrations on this list itself match; registrations on its members are not
        // consulted.
        List<Registration> hits = select(r -> r.source() == list
                && (r.type() == LIST_EVENT_TYPES.ANY || r.type() == type));
        for (Registration r : hits) {
            if (registrations.contains(r)) {
                operationOf(r.listener()).handleEvent(new ModelEntityListEvent(r.key(), this, type, list, member),
                        sequenceOf(r.listener()), (SolverFeature) r.listener());
            }
        }
    }

    /**
     * Drops every registration whose source or listener is entity, and entity's multiphysics
     * registration. Called for a removed entity and each entity inside it.
     */
    public void removeHandlers(PrimitiveModelEntity entity) {
        // Compared by identity. Registrations on the list that holds entity are kept.
        registrations.removeIf(r -> r.source() == entity || r.listener() == entity);
        multiphysicsListeners.remove(entity);
    }

    // ---- internals

    private void add(PrimitiveModelEntity source, Enum<?> type, String operationId, String propName, int attributeId,
            PropFeature listener, String key) {
        // A registration without source or listener is dropped silently, since it could never
        // match or be delivered.
        if (source != null && listener != null) {
            registrations.add(new Registration(source, type, operationId, propName, attributeId, listener, key));
        }
    }

    private void deliverEntityEvent(PrimitiveModelEntity source, ENTITY_EVENT_TYPES type, int attributeId,
            Object oldValue, Object newValue) {
        ModelEntityList<?> list = listOf(source);
        // The attribute id must match exactly, so an ATTRIBUTE registration gets only its own id,
        // and ACTIVE and REMOVE use -1. Registrations on the enclosing list match too, attribute
        // ones included.
        List<Registration> hits = select(r -> r.type() == type && r.attributeId() == attributeId
                && (r.source() == source || r.source() == list));
        for (Registration r : hits) {
            if (registrations.contains(r)) {
                operationOf(r.listener()).handleEvent(
                        new ModelEntityEvent(r.key(), this, type, source, oldValue, newValue),
                        sequenceOf(r.listener()), (SolverFeature) r.listener());
            }
        }
    }

    private List<Registration> select(Predicate<Registration> test) {
        // Collecting the hits first keeps delivery from iterating the live set, which handlers may
        // change.
        List<Registration> hits = new ArrayList<>();
        for (Registration r : registrations) {
            if (test.test(r)) {
                hits.add(r);
            }
        }
        return hits;
    }

    /** The list that holds entity, or null when its container is not a list. */
    static ModelEntityList<?> listOf(PrimitiveModelEntity entity) {
        return entity.getContainer() instanceof ModelEntityList<?> list ? list : null;
    }

    private static SolverSequence sequenceOf(PrimitiveModelEntity entity) {
        // Starts at the entity itself. The result is null when no SolverSequence encloses it, and
        // the handler then receives that null.
        for (PrimitiveModelEntity p = entity; p != null; p = p.getContainer()) {
            if (p instanceof SolverSequence seq) {
                return seq;
            }
        }
        return null;
    }

    private static ISolverOperation<?> operationOf(PropFeature listener) {
        return (ISolverOperation<?>) listener.getOperation();
    }
}
