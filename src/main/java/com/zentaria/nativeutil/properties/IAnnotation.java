/*
 * Declares the widget kinds and size steps that a property's display hints choose among.
 */
package com.zentaria.nativeutil.properties;

/** Display hints of a property. */
public interface IAnnotation {

    enum WidgetType {
        LIST, TOGGLE, COMBO_BOX, CHECKBOX, TEXT, TEXT_AREA, TEXTAREA, MULTILINE_TEXT, SOLUTION_SELECT, MESH_LIST
    }

    enum WidgetSize {
        SMALL, MEDIUM, LARGE, FILL
    }
}
