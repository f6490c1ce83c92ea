package com.zentaria.model.internal;

import com.zentaria.model.internal.events.ModelEventManager;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * Base of every node of the model tree. The owned children are kept in {@link #children} and
 * returned by {@link #eContents()}, and the parent is set with eBasicSetContainer, so that
 * eContainer() and eAllContents() walk the real tree.
 */
public class PrimitiveModelEntity extends MinimalEObjectImpl.Container {

    /**
     * Only entities added through addChild are here; adopt sets the parent without listing the
     * child.
     */
    private final EList<EObject> children = new BasicEList<EObject>();
    private String tag;

    /** The parent entity or list, or null for a root or a detached entity. */
    public PrimitiveModelEntity getContainer() {
        EObject c = eContainer();
        return (c instanceof PrimitiveModelEntity) ? (PrimitiveModelEntity)c : null;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(final String tag) {
        this.tag = tag;
    }

    @Override
    public EList<EObject> eContents() {
        // Read-only; change the children through addChild and removeChild, so parent links stay in
        // step.
        return ECollections.unmodifiableEList(children);
    }

    /** Makes the entity a child of this one (first detaching it from an earlier parent). */
    protected <E extends PrimitiveModelEntity> E addChild(final E child) {
        // Taken from the old parent first, so a child is never listed under two parents.
        PrimitiveModelEntity old = child.getContainer();
        if (old != null) {
            old.removeChild(child);
        }
        children.add(child);
        child.eBasicSetContainer((InternalEObject)this);
        return child;
    }

    /** Sets only the parent link, so a new entity can reach the model before it is added. */
    protected void adopt(final PrimitiveModelEntity child) {
        child.eBasicSetContainer((InternalEObject)this);
    }

    protected void addChild(final int index, final PrimitiveModelEntity child) {
        addChild(child);
        // An index past the end puts the child last: with 2 children and index 5, min(5, 2) places
        // the new one at 2.
        children.move(Math.min(index, children.size() - 1), child);
    }

    protected void removeChild(final PrimitiveModelEntity child) {
        // The parent link is cleared only for a listed child, so an adopted or foreign entity
        // keeps its link.
        if (children.remove(child)) {
            child.eBasicSetContainer((InternalEObject)null);
        }
    }

    protected void moveChild(final int index, final PrimitiveModelEntity child) {
        children.move(index, child);
    }

    /** The model this entity belongs to, or null while it is not attached to one. */
    public Model getModel() {
        PrimitiveModelEntity e = this;
        // Walks up the parent links to the first Model; an adopted entity reaches it too.
        while (e != null && !(e instanceof Model)) {
            e = e.getContainer();
        }
        return (Model)e;
    }

    public boolean isInModel() {
        return getModel() != null;
    }

    /** The event manager of the model, or null while the entity is detached. */
    protected ModelEventManager eventManager() {
        Model m = getModel();
        return m == null ? null : m.getModelEventManager();
    }

    /** Fires an attribute event (old and new value of attribute {@code id}) through the model. */
    protected void fireAttribute(final int id, final Object oldValue, final Object newValue) {
        ModelEventManager em = eventManager();
        if (em != null) {
            em.fireAttributeEvent(this, id, oldValue, newValue);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + tag + ")";
    }
}
