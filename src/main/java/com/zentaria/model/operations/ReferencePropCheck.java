package com.zentaria.model.operations;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.StringPropCheck;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Check for a reference to an entity of a model entity list: the allowed values are the tags of
 * the list, the descriptions the entities' names ("#" + name).
 */
public class ReferencePropCheck extends StringPropCheck {
    protected PropFeature owner;
    private ModelEntityList<?> entityList;

    public ReferencePropCheck(PropFeature owner, ModelEntityList<?> entityList) {
        this.owner = owner;
        this.entityList = entityList;
    }

    @SuppressWarnings("rawtypes")
    public ModelEntityList resolveEntityList() {
        return this.entityList;
    }

    /**
     * Switches to another entity list; when the property's value is no longer valid with it, the
     * removal of the referenced entity is handled (handleRemove).
     */
    public void changeEntityList(Property property, ModelEntityList<?> list) {
        // The list is switched before the validity test. Nothing is reset without both a property
        // and an owner.
        this.entityList = list;
        if (property != null && this.owner != null && !property.isValid())
            handleRemove(this.owner, property.getName());
    }

    /** The entity with this tag in the list, or null (no tag, no list, unknown tag). */
    public EObject resolveEntity(String tag) {
        ModelEntityList<?> list = resolveEntityList();
        // The tag is tested against tags() first, so list.get is called only for a known tag.
        if (tag == null || list == null || !contains(list.tags(), tag))
            return null;
        return list.get(tag);
    }

    /** The entities of the allowed values. */
    public List<ModelEntity> getAllowedEntities() {
        return resolveEntities(getAllowedValues());
    }

    /** The entities of the tags, in tag order; unknown tags are left out. */
    public List<ModelEntity> resolveEntities(String[] tags) {
        List<ModelEntity> res = new ArrayList<ModelEntity>();
        if (tags != null)
            for (String tag : tags) {
                EObject e = resolveEntity(tag);
                // Entries that are not a ModelEntity are skipped, so the result can be shorter
                // than tags.
                if (e instanceof ModelEntity)
                    res.add((ModelEntity) e);
            }
        return res;
    }

    @Override
    public String[] getAllowedValues() {
        ModelEntityList<?> list = resolveEntityList();
        // Without a list there are no allowed values, and an empty array is returned.
        return list == null ? new String[0] : list.tags();
    }

    /** "#" + the name of each allowed entity ("#" + the tag when it has none). */
    @Override
    public String[] getDescriptions() {
        String[] allowed = getAllowedValues();
        String[] res = new String[allowed.length];
        for (int i = 0; i < allowed.length; i++) {
            EObject e = resolveEntity(allowed[i]);
            String name = e instanceof ModelEntity ? ((ModelEntity) e).name() : null;
            // Tag "mat1" with name "Steel" gives "#Steel"; with a null or empty name it gives
            // "#mat1".
            res[i] = "#" + (name != null && !name.isEmpty() ? name : allowed[i]);
        }
        return res;
    }

    @Override
    public String[] describeValid() {
        return new String[] {"A reference to a model entity"};
    }

    /** After the referenced entity is removed: back to the default. */
    public void handleRemove(PropFeature feature, String propName) {
        // ReferenceArrayPropCheck overrides this to keep the remaining tags instead of resetting.
        resetToDefault(feature, propName);
    }

    public void resetToDefault(PropFeature feature, String propName) {
        Object d = getDefaultValue();
        // A null default stores null; any other default is stored as its string.
        feature.set(propName, d == null ? (String) null : d.toString());
    }

    /** Whether entities added to the list are added to the value. */
    public boolean autoAddNewEntities() {
        // Off here; subclasses may override.
        return false;
    }

    /** Whether the value follows a tag change of the referenced entity. */
    public boolean autoUpdateKey() {
        return false;
    }

    static boolean contains(String[] tags, String tag) {
        // A null tag gives false, but entries of tags must not be null.
        if (tags != null)
            for (String t : tags)
                if (t.equals(tag))
                    return true;
        return false;
    }
}
