package com.zentaria.model.internal;

import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.util.interfaces.IUnitConverter;

import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.common.util.EList;

/**
 * A named node of the model tree: it has a tag (unique in its list), a display name, an active
 * flag, entity flags (locks such as NODEACTIVATE) and a state key that tells whether it changed
 * since the key was last saved.
 */
public class ModelEntity extends PrimitiveModelEntity {

    private String name;
    private boolean activeFlag = true;
    /**
     * UniqueEList drops duplicate flags.
     */
    private final EList<String> entityFlags = new UniqueEList<String>();
    private long stateKey;
    private long savedStateKey;

    public String tag() {
        return getTag();
    }

    public ModelEntity tag(final String newTag) {
        setTag(newTag);
        touch();
        return this;
    }

    /** The display name; the tag while no name has been given. */
    public String name() {
        return name != null ? name : getTag();
    }

    public ModelEntity name(final String newName) {
        this.name = newName;
        touch();
        return this;
    }

    /** The resource key of the name new entities of this kind start with. */
    public String getDefaultName() {
        return getClass().getSimpleName();
    }

    /** "name (tag)", as shown in log lines. */
    public String getDisplayString() {
        return name() + " (" + tag() + ")";
    }

    /** The scope of the entity in expressions: "root." plus the tags of the enclosing components. */
    public String scopeDot() {
        ModelNode node = getParentModel();
        // Outside any component the scope is the root.
        return node != null ? node.scopeDot() : "root.";
    }

    /** The component (model node) this entity is in, or null if it is not inside one. */
    public ModelNode getParentModel() {
        PrimitiveModelEntity e = getContainer();
        // Skips containers that are not components; the result is null when none encloses this
        // entity.
        while (e != null && !(e instanceof ModelNode)) {
            e = e.getContainer();
        }
        return (ModelNode)e;
    }

    /** The entity this one was generated from, or null. */
    public ModelEntity getDerivedFrom() {
        return null;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    /** True when this entity and every entity above it are active. */
    public boolean isActive() {
        // An inactive ancestor makes every entity below it inactive, whatever its own flag.
        for (PrimitiveModelEntity e = this; e != null; e = e.getContainer()) {
            if (e instanceof ModelEntity && !((ModelEntity)e).activeFlag) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the active flag. An entity locked with NODEACTIVATE keeps its flag. A change fires an
     * ACTIVE entity event.
     */
    public ModelEntity active(final boolean active) {
        // An unchanged value fires nothing and leaves the state key alone.
        if (active == activeFlag || entityFlags.contains(ModelEntityFlags.NODEACTIVATE.getLiteral())) {
            return this;
        }
        activeFlag = active;
        touch();
        // A detached entity changes without an event.
        ModelEventManager em = eventManager();
        if (em != null) {
            em.fireEntityEvent(this, ENTITY_EVENT_TYPES.ACTIVE);
        }
        return this;
    }

    /** The literals of the flags (ModelEntityFlags) set on this entity. */
    public EList<String> getEntityFlags() {
        return entityFlags;
    }

    /** The unit converter of the model (null while detached). */
    public IUnitConverter getConverter() {
        Model m = getModel();
        return m != null ? m.getConverter() : null;
    }

    /** True when the entity was changed after its state key was last saved. */
    public boolean isStateKeyChanged() {
        // Any touch after saveStateKey keeps this true until the next save, even if the change is
        // undone.
        return stateKey != savedStateKey;
    }

    public void saveStateKey() {
        savedStateKey = stateKey;
    }

    /** Marks this entity and the entities above it as changed. */
    protected void touch() {
        // Every ModelEntity up to the root is marked; containers of other kinds are passed over.
        for (PrimitiveModelEntity e = this; e != null; e = e.getContainer()) {
            if (e instanceof ModelEntity) {
                ((ModelEntity)e).stateKey++;
            }
        }
    }
}
