package com.zentaria.nativeutil.properties;

import com.zentaria.util.classes.Caption;
import com.zentaria.util.classes.FlFileTypes;

/**
 * Display hints of one property (widget, size, section, layout, visibility condition, enabling
 * toggle, value suggestions, browse action, info objects). Every setter returns this annotation.
 * Nothing here displays the hints, so only the caption is kept.
 */
public class PropAnnotationInfo implements IAnnotation {

    /** Visibility condition: the property is shown while it is satisfied. */
    public interface Condition {
        boolean isSatisfied();
    }

    /** Supplies a display text computed when shown. */
    public interface TextProvider {
        String getText();
    }

    /** Suggested values; otherValuesAllowed says whether other values may be typed. */
    public static class ValueList {
        /**
         * The arguments are not stored.
         */
        public ValueList(double[] values, boolean otherValuesAllowed) {
        }
    }

    /** A numeric range with a step, e.g. for a slider. */
    public static class RangeInfo {
        /**
         * The arguments are not stored.
         */
        public RangeInfo(double min, double max, double step, boolean stepsOnly) {
        }
    }

    public enum BrowseOperation {
        OPEN, BROWSE
    }

    private Caption caption;

    /**
     * Like most setters here, this stores nothing and only returns this so calls can be chained.
     */
    public PropAnnotationInfo setWidgetType(WidgetType type) {
        return this;
    }

    public PropAnnotationInfo widgetType(WidgetType type) {
        return setWidgetType(type);
    }

    public PropAnnotationInfo setWidgetSize(WidgetSize min, WidgetSize max, boolean growHorizontal, boolean growVertical) {
        return this;
    }

    public PropAnnotationInfo widgetSize(WidgetSize min, WidgetSize max, boolean growHorizontal, boolean growVertical) {
        return setWidgetSize(min, max, growHorizontal, growVertical);
    }

    /**
     * Neither begin nor end keeps state, so their order and pairing have no effect.
     */
    public PropAnnotationInfo beginSizeHints() {
        return this;
    }

    public PropAnnotationInfo setSizeHints(WidgetSize min, WidgetSize max, boolean growHorizontal, boolean growVertical) {
        return setWidgetSize(min, max, growHorizontal, growVertical);
    }

    public PropAnnotationInfo endSizeHints() {
        return this;
    }

    public PropAnnotationInfo multiline() {
        return this;
    }

    public PropAnnotationInfo readOnly() {
        return this;
    }

    public PropAnnotationInfo setReadOnly() {
        return readOnly();
    }

    public PropAnnotationInfo hideLabel() {
        return this;
    }

    public PropAnnotationInfo hide() {
        return this;
    }

    public PropAnnotationInfo setHidden() {
        return hide();
    }

    /**
     * Package-private form used by Property.setVisible; the flag is not stored.
     */
    PropAnnotationInfo setHidden(boolean hidden) {
        return this;
    }

    /** Marks the property as the description of its feature. */
    public PropAnnotationInfo markDescription() {
        return this;
    }

    public PropAnnotationInfo setHeading(String heading) {
        return this;
    }

    /** Starts a new section with this label; "" starts none. */
    public PropAnnotationInfo setSection(String section) {
        return this;
    }

    public PropAnnotationInfo setSectionLabel(String section) {
        return setSection(section);
    }

    public PropAnnotationInfo setCaption(Caption caption) {
        this.caption = caption;
        return this;
    }

    public Caption getCaption() {
        // A Caption is created on first request, so this never returns null; a later setCaption
        // replaces it.
        if (this.caption == null)
            this.caption = new Caption();
        return this.caption;
    }

    public PropAnnotationInfo setTimeLayout() {
        return this;
    }

    public PropAnnotationInfo setStudyStepLayout() {
        return this;
    }

    public PropAnnotationInfo setSolutionNumberLayout() {
        return this;
    }

    public PropAnnotationInfo setCondition(Condition condition) {
        return this;
    }

    public PropAnnotationInfo setValueList(ValueList list) {
        return this;
    }

    /** Adds an info object (a descriptor, an expression info, a range ...). */
    public PropAnnotationInfo add(Object info) {
        // Info objects are not kept. addInfo, setInfo, the descriptor setters and
        // setExpressionInfo all end here.
        return this;
    }

    public PropAnnotationInfo addInfo(Object info) {
        return add(info);
    }

    public PropAnnotationInfo setInfo(Object info) {
        return add(info);
    }

    public PropAnnotationInfo setDescriptor(TextProvider descriptor) {
        return add(descriptor);
    }

    public PropAnnotationInfo addDescriptor(TextProvider descriptor) {
        return add(descriptor);
    }

    public PropAnnotationInfo setExpressionInfo(Object expressionInfo) {
        return add(expressionInfo);
    }

    /**
     * The target is enabled while the enabler is "on"; the effect, if any, runs after each change
     * of the enabler.
     */
    public PropAnnotationInfo setEnabledBy(Property target, BooleanProp enabler, ActivationListener effect) {
        // Only the effect is registered, and on the enabler alone; target is not used. A null
        // enabler or effect registers nothing, and a repeated effect is ignored by addSideEffect.
        if (enabler != null && effect != null)
            enabler.addSideEffect(effect);
        return this;
    }

    public PropAnnotationInfo setActivation(Property target, BooleanProp enabler, ActivationListener effect) {
        return setEnabledBy(target, enabler, effect);
    }

    public PropAnnotationInfo setBrowse(String label, BrowseOperation operation, FlFileTypes.Type[] types) {
        return this;
    }

    public PropAnnotationInfo addBrowse(String label, BrowseOperation operation, FlFileTypes.Type[] types) {
        return setBrowse(label, operation, types);
    }
}
