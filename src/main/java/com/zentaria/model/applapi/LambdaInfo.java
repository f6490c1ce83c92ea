package com.zentaria.model.applapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The eigenvalue transforms a physics interface offers, per study step type: each entry names
 * the transformed quantity, the expression of it in the eigenvalue, its variable and the inverse.
 */
public class LambdaInfo {

    /** One transform: description (shown and used as the choice value), transform, variable, inverse. */
    public static class LambdaData {
        public final String description;
        public final String transform;
        public final String variableName;
        public final String inverse;

        public LambdaData(String description, String transform, String variableName, String inverse) {
            this.description = description;
            this.transform = transform;
            this.variableName = variableName;
            this.inverse = inverse;
        }
    }

    /**
     * The linked map keeps study step ids in the order they were first added.
     */
    private final Map<String, List<LambdaData>> data = new LinkedHashMap<String, List<LambdaData>>();

    /** Adds a transform offered for study steps of the given operation id. */
    public void addLambdaData(String studyStepID, LambdaData d) {
        List<LambdaData> l = data.get(studyStepID);
        // The list is created on the first add, so a present key never maps to an empty list.
        if (l == null) {
            l = new ArrayList<LambdaData>();
            data.put(studyStepID, l);
        }
        // Duplicates are kept, and transforms stay in the order they were added.
        l.add(d);
    }

    /** The transforms for study steps of the given operation id, or null when there are none. */
    public List<LambdaData> getLambdaData(String studyStepID) {
        // Returns the stored list itself, so changes made by the caller affect this object.
        return data.get(studyStepID);
    }
}
