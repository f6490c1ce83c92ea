package com.zentaria.model.internal;

import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * An ordered list of entities with unique tags; the list is itself an entity of the tree and the
 * container of its members. {@link #create(String, String)} makes a member through the
 * {@link #newEntity(String, String)} hook; adding and removing fire list events. The list is also
 * an EList view of its members (changes through the List methods go through add and remove).
 */
public class ModelEntityList<T extends ModelEntity> extends ModelEntity implements EList<T> {

    /**
     * Members in list order; for an owning list, the container children follow the same order.
     */
    private final EList<T> items = new BasicEList<T>();
    /**
     * False for views: members keep their own container, and nothing is touched or fired.
     */
    private boolean owning = true;

    public ModelEntityList() {
    }

    /**
     * A list that holds the given entities without owning them (their container stays as it is,
     * and no events are fired), for example a snapshot of a model list.
     */
    public static <E extends ModelEntity> ModelEntityList<E> view(final Iterable<? extends E> members) {
        ModelEntityList<E> l = new ModelEntityList<E>();
        l.owning = false;
        for (E e : members) {
            // Filled directly, so no tag check is made and members with equal or null tags are
            // kept.
            l.items.add(e);
        }
        return l;
    }

    public ModelEntityList(final String tag) {
        setTag(tag);
    }

    /** Names the entity by its localized default name and the number its tag ends with ("Study 1" for std1). */
    protected static void nameAfterTag(final ModelEntity e, final String tag) {
        // Takes the digits the tag ends with, as many as there are: "std12" gives "12", "a2b10"
        // gives "10", and "std" gives "", which leaves just the label.
        String digits = tag.replaceFirst("^.*?(\\d*)$", "$1");
        String label = com.zentaria.util.methods.FlLocale.getString(e.getDefaultName(), true);
        e.name(digits.length() > 0 ? label + " " + digits : label);
    }

    /** Makes the entity for a new member; lists of creatable entities override it. */
    protected T newEntity(final String tag, final String type) {
        throw new FlException("Cannot_create_X_in_Y#" + type + "#" + getTag());
    }

    /** Creates, adds and returns a new member with the given tag and type. */
    public T create(final String tag, final String type) {
        // A null tag or one in use is refused before newEntity runs, so no entity is made for a
        // clash.
        if (tag == null || index(tag) >= 0) {
            throw new FlException("Tag_X_is_already_in_use#" + tag);
        }
        T e = newEntity(tag, type);
        // The tag is set here, so an override of newEntity need not set it.
        e.setTag(tag);
        // Appended before initEntity, so initEntity finds the entity in the list and able to reach
        // the model.
        insert(items.size(), e);
        initEntity(e);
        // Fired after initEntity, so listeners see the member fully set up.
        fire(LIST_EVENT_TYPES.ADD, e);
        return e;
    }

    /** Sets up a member that create made, once it is in the list and before the list ADD event. */
    protected void initEntity(final T e) {
    }

    public T create(final String tag) {
        return create(tag, null);
    }

    /** Adds the member at the index, sets its container and fires the list ADD event. */
    protected void attach(final int index, final T e) {
        insert(index, e);
        fire(LIST_EVENT_TYPES.ADD, e);
    }

    private void insert(final int index, final T e) {
        items.add(index, e);
        if (!owning) {
            return;
        }
        // Makes the list the member's container, which takes it out of any earlier container.
        addChild(index, e);
        if (e instanceof ModelEntity) {
            ((ModelEntity)e).touch();
        }
        else {
            touch();
        }
    }

    private void fire(final LIST_EVENT_TYPES type, final T e) {
        // Views and lists outside a model fire nothing.
        ModelEventManager em = owning ? eventManager() : null;
        if (em != null) {
            em.fireListEvent(this, type, e);
        }
    }

    /**
     * Removes the member: fires REMOVE on it and on the list, drops its registrations, and lets the
     * reference properties that named it handle its removal.
     */
    protected void detach(final T e) {
        if (!owning) {
            items.remove(e);
            return;
        }
        // Referrers are collected first, while e is still a member and still has its container.
        Map<PropFeature, List<String>> referrers = new LinkedHashMap<PropFeature, List<String>>();
        Model model = getModel();
        // Without a model, no referrers are searched and none are told afterwards.
        for (Iterator<EObject> it = model == null ? null : model.eAllContents(); it != null && it.hasNext(); ) {
            EObject o = it.next();
            // References held by e itself are not counted.
            if (o instanceof PropFeature && o != e) {
                List<String> names = ((PropFeature)o).referencesTo(e);
                if (!names.isEmpty()) {
                    referrers.put((PropFeature)o, names);
                }
            }
        }
        ModelEventManager em = eventManager();
        // The entity REMOVE goes out while e is still in items; the list REMOVE goes out after it
        // has left them.
        if (em != null) {
            em.fireEntityEvent(e, ENTITY_EVENT_TYPES.REMOVE);
        }
        items.remove(e);
        if (em != null) {
            em.fireListEvent(this, LIST_EVENT_TYPES.REMOVE, e);
        }
        touch();
        // The container link is cut only after both events, so their handlers can still reach the
        // model from e.
        removeChild(e);
        if (em != null) {
            // em was fetched before removeChild; e reaches it no longer. The subtree is still
            // attached under e, so its descendants are found.
            List<PrimitiveModelEntity> gone = new ArrayList<PrimitiveModelEntity>();
            gone.add(e);
            for (Iterator<EObject> it = e.eAllContents(); it.hasNext(); ) {
                EObject o = it.next();
                if (o instanceof PrimitiveModelEntity) {
                    gone.add((PrimitiveModelEntity)o);
                }
            }
            for (PrimitiveModelEntity g : gone) {
                em.removeHandlers(g);
            }
        }
        for (Map.Entry<PropFeature, List<String>> r : referrers.entrySet()) {
            for (String name : r.getValue()) {
                // A referrer that left the model in the meantime is skipped, for example one
                // inside e's subtree.
                if (r.getKey().isInModel()) {
                    r.getKey().handleRemovedReference(name);
                }
            }
        }
    }

    /** Removes the member with the tag; an unknown tag is ignored. */
    public void remove(final String tag) {
        T e = get(tag);
        if (e != null) {
            detach(e);
        }
    }

    /** The member with the tag, or null. */
    public T get(final String tag) {
        int i = index(tag);
        return i < 0 ? null : items.get(i);
    }

    /** The position of the member with the tag, or -1. */
    public int index(final String tag) {
        for (int i = 0; i < items.size(); i++) {
            // Members with a null tag never match, and a null tag finds nothing.
            if (items.get(i).getTag() != null && items.get(i).getTag().equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    public String[] tags() {
        String[] t = new String[items.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = items.get(i).getTag();
        }
        return t;
    }

    /** The prefix followed by the smallest positive number that gives an unused tag. */
    public String uniquetag(final String prefix) {
        // Example: with std1 and std2 in use, "std" gives "std3"; with only std2 in use, it gives
        // "std1".
        int n = 1;
        while (index(prefix + n) >= 0) {
            n++;
        }
        return prefix + n;
    }

    /** The members that are active (members that are not ModelEntities count as active). */
    public EList<T> getActiveList() {
        EList<T> l = new BasicEList<T>();
        for (T e : items) {
            if (!(e instanceof ModelEntity) || ((ModelEntity)e).isActive()) {
                l.add(e);
            }
        }
        return l;
    }

    /** Moves the member with the tag to the index and fires the list MOVE event. */
    public void move(final String tag, final int index) {
        T e = get(tag);
        if (e != null) {
            // The item and the container child are moved to the same index.
            items.move(index, e);
            moveChild(index, e);
            touch();
            fire(LIST_EVENT_TYPES.MOVE, e);
        }
    }

    // ---- List / EList view ----

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean contains(final Object o) {
        return items.contains(o);
    }

    @Override
    public Iterator<T> iterator() {
        // Iterates over a copy, so members may be detached during the loop; the iterator refuses
        // remove.
        return ECollections.unmodifiableEList(new BasicEList<T>(items)).iterator();
    }

    @Override
    public Object[] toArray() {
        return items.toArray();
    }

    @Override
    public <A> A[] toArray(final A[] a) {
        return items.toArray(a);
    }

    @Override
    public boolean add(final T e) {
        // Goes through add(int, T), so the tag check and the ADD event apply.
        add(items.size(), e);
        return true;
    }

    @Override
    public boolean remove(final Object o) {
        if (!items.contains(o)) {
            return false;
        }
        detach(items.get(items.indexOf(o)));
        return true;
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        return items.containsAll(c);
    }

    @Override
    public boolean addAll(final Collection<? extends T> c) {
        // Stops at the first refused tag; the elements added before it stay. Returns true whenever
        // c is not empty.
        for (T e : c) {
            add(e);
        }
        return !c.isEmpty();
    }

    @Override
    public boolean addAll(final int index, final Collection<? extends T> c) {
        int i = index;
        for (T e : c) {
            // Same as addAll(Collection), with each element placed after the one before.
            add(i++, e);
        }
        return !c.isEmpty();
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        boolean changed = false;
        for (Object o : c) {
            // A member named twice in c is removed once; the second call returns false.
            changed |= remove(o);
        }
        return changed;
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        List<T> drop = new ArrayList<T>();
        for (T e : items) {
            if (!c.contains(e)) {
                drop.add(e);
            }
        }
        return removeAll(drop);
    }

    @Override
    public void clear() {
        // A copy, since detach changes items while the loop runs.
        for (T e : new ArrayList<T>(items)) {
            detach(e);
        }
    }

    @Override
    public T get(final int index) {
        return items.get(index);
    }

    /** Replaces the member at the index (the old one is removed, the new one added). */
    @Override
    public T set(final int index, final T e) {
        T old = items.get(index);
        // The old member is detached first, so the new one may take over its tag.
        detach(old);
        add(index, e);
        return old;
    }

    /** Adds an entity made elsewhere; its tag must not be in use. */
    @Override
    public void add(final int index, final T e) {
        // The same rule as create: a null tag or one already in use is refused.
        if (e.getTag() == null || index(e.getTag()) >= 0) {
            throw new FlException("Tag_X_is_already_in_use#" + e.getTag());
        }
        attach(index, e);
    }

    @Override
    public T remove(final int index) {
        T e = items.get(index);
        detach(e);
        return e;
    }

    @Override
    public int indexOf(final Object o) {
        return items.indexOf(o);
    }

    @Override
    public int lastIndexOf(final Object o) {
        return items.lastIndexOf(o);
    }

    @Override
    public ListIterator<T> listIterator() {
        // A copy, as in iterator().
        return ECollections.unmodifiableEList(new BasicEList<T>(items)).listIterator();
    }

    @Override
    public ListIterator<T> listIterator(final int index) {
        return ECollections.unmodifiableEList(new BasicEList<T>(items)).listIterator(index);
    }

    @Override
    public List<T> subList(final int from, final int to) {
        // A copy of the range; later changes to the list do not show in it.
        return ECollections.unmodifiableEList(new BasicEList<T>(items.subList(from, to)));
    }

    @Override
    public void move(final int newPosition, final T e) {
        // Goes by tag, so an element whose tag is not in the list is ignored.
        move(e.getTag(), newPosition);
    }

    @Override
    public T move(final int newPosition, final int oldPosition) {
        T e = items.get(oldPosition);
        move(e.getTag(), newPosition);
        return e;
    }

    @Override
    public boolean equals(final Object o) {
        // Identity equality: two lists with the same members are never equal, and the hash stays
        // fixed when members change.
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
