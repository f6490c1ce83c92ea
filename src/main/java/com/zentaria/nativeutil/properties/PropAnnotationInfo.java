package com.zentaria.nativeutil.properties;

import com.zentaria.util.classes.Caption;
import com.zentaria.util.classes.FlFileTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Display hints of one property (widget, size, section, layout, visibility condition, enabling
 * toggle, value suggestions, browse action, info objects). Every setter returns this annotation.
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
        private final double[] values;
        private final boolean otherValuesAllowed;

        public ValueList(double[] values, boolean otherValuesAllowed) {
            this.values = values == null ? new double[0] : values.clone();
            this.otherValuesAllowed = otherValuesAllowed;
        }
    }

    /** A numeric range with a step, e.g. for a slider. */
    public static class RangeInfo {
        private final double min;
        private final double max;
        private final double step;
        private final boolean stepsOnly;

        public RangeInfo(double min, double max, double step, boolean stepsOnly) {
            this.min = min;
            this.max = max;
            this.step = step;
            this.stepsOnly = stepsOnly;
        }
    }

    public enum BrowseOperation {
        OPEN, BROWSE
    }

    private WidgetType widgetType;
    private WidgetSize minSize;
    private WidgetSize maxSize;
    private boolean growHorizontal;
    private boolean growVertical;
    private boolean multiline;
    private boolean readOnly;
    private boolean hideLabel;
    private boolean hidden;
    private boolean description;
    private String heading;
    private String section;
    private Caption caption;
    private String layout;
    private Condition condition;
    private ValueList valueList;
    private final List<Object> infos = new ArrayList<Object>();
    private Property enabledTarget;
    private BooleanProp enabler;
    private String browseLabel;
    private BrowseOperation browseOperation;
    private FlFileTypes.Type[] browseTypes;

    public PropAnnotationInfo setWidgetType(WidgetType type) {
        this.widgetType = type;
        return this;
    }

    public PropAnnotationInfo widgetType(WidgetType type) {
        return setWidgetType(type);
    }

    public PropAnnotationInfo setWidgetSize(WidgetSize min, WidgetSize max, boolean growHorizontal, boolean growVertical) {
        this.minSize = min;
        this.maxSize = max;
        this.growHorizontal = growHorizontal;
        this.growVertical = growVertical;
        return this;
    }

    public PropAnnotationInfo widgetSize(WidgetSize min, WidgetSize max, boolean growHorizontal, boolean growVertical) {
        return setWidgetSize(min, max, growHorizontal, growVertical);
    }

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
        this.multiline = true;
        return this;
    }

    public PropAnnotationInfo readOnly() {
        this.readOnly = true;
        return this;
    }

    public PropAnnotationInfo setReadOnly() {
        return readOnly();
    }

    public PropAnnotationInfo hideLabel() {
        this.hideLabel = true;
        return this;
    }

    public PropAnnotationInfo hide() {
        this.hidden = true;
        return this;
    }

    public PropAnnotationInfo setHidden() {
        return hide();
    }

    PropAnnotationInfo setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    /** Marks the property as the description of its feature. */
    public PropAnnotationInfo markDescription() {
        this.description = true;
        return this;
    }

    public PropAnnotationInfo setHeading(String heading) {
        this.heading = heading;
        return this;
    }

    /** Starts a new section with this label; "" starts none. */
    public PropAnnotationInfo setSection(String section) {
        this.section = section;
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
        if (this.caption == null)
            this.caption = new Caption();
        return this.caption;
    }

    public PropAnnotationInfo setTimeLayout() {
        this.layout = "time";
        return this;
    }

    public PropAnnotationInfo setStudyStepLayout() {
        this.layout = "studystep";
        return this;
    }

    public PropAnnotationInfo setSolutionNumberLayout() {
        this.layout = "solutionnumber";
        return this;
    }

    public PropAnnotationInfo setCondition(Condition condition) {
        this.condition = condition;
        return this;
    }

    public PropAnnotationInfo setValueList(ValueList list) {
        this.valueList = list;
        return this;
    }

    /** Adds an info object (a descriptor, an expression info, a range ...). */
    public PropAnnotationInfo add(Object info) {
        if (info != null)
            this.infos.add(info);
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
        this.enabledTarget = target;
        this.enabler = enabler;
        if (enabler != null && effect != null)
            enabler.addSideEffect(effect);
        return this;
    }

    public PropAnnotationInfo setActivation(Property target, BooleanProp enabler, ActivationListener effect) {
        return setEnabledBy(target, enabler, effect);
    }

    public PropAnnotationInfo setBrowse(String label, BrowseOperation operation, FlFileTypes.Type[] types) {
        this.browseLabel = label;
        this.browseOperation = operation;
        this.browseTypes = types == null ? null : types.clone();
        return this;
    }

    public PropAnnotationInfo addBrowse(String label, BrowseOperation operation, FlFileTypes.Type[] types) {
        return setBrowse(label, operation, types);
    }
}
