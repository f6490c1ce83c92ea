/*
 * Collects a model's scalar variable names once, at construction, into an insertion-ordered map
 * from name to description key. Field shape variables come first as "Dependent_variable", then
 * expanded ODE states as "State_variable", each name prefixed with "root." when it lacks it. Later
 * calls only read this fixed map: to list names, look up descriptions, put a scope prefix on
 * expression names that then match, or strip "root." prefixes.
 */
package com.zentaria.model.internal.physics;

import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.internal.Field;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.Ode;
import com.zentaria.model.internal.Shape;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The variables of a model: the components of its fields ("root.comp1.T") and its ODE states,
 * with a description each.
 */
public class VariableData implements IVariableData {
    /**
     * The lookbehind starts a match only at a name's start, and dots stay inside the name: in
     * "2*T+comp1.u" the matches are "T" and "comp1.u".
     */
    private static final Pattern NAME = Pattern.compile("(?<![\\w.])[A-Za-z_][\\w.]*");

    private final Map<String, String> descriptions = new LinkedHashMap<String, String>();

    public VariableData(Model model) {
        if (model == null) {
            return;
        }
        for (Field f : model.field()) {
            for (Shape s : f.getShapes()) {
                for (String c : s.fieldVariable()) {
                    descriptions.put(complete(c), "Dependent_variable");
                }
            }
        }
        for (Ode o : model.ode()) {
            for (String st : o.expandedState()) {
                // An ODE state with the same name as a field variable keeps the field's position
                // in the order but takes the "State_variable" description.
                descriptions.put(complete(st), "State_variable");
            }
        }
    }

    private static String complete(String name) {
        return name.startsWith("root.") ? name : "root." + name;
    }

    public String[] getAllScalarVariables() {
        return descriptions.keySet().toArray(new String[0]);
    }

    public String getDescription(String completeName) {
        return completeName == null ? null : descriptions.get(completeName);
    }

    public String replaceWithCompleteNames(String expr, String scopeDot) {
        if (expr == null) {
            return null;
        }
        String scope = scopeDot == null ? "" : scopeDot;
        Matcher m = NAME.matcher(expr);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group();
            String full = scope + name;
            // All keys start with "root.", so a name is rewritten only when scope plus name is a
            // key: with scopeDot "root.comp1.", "T" becomes "root.comp1.T", while names already
            // starting with "root." stay as they are.
            String rep = !name.startsWith("root.") && descriptions.containsKey(full) ? full : name;
            // quoteReplacement keeps '$' and '\' in the name from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public String checkRemoveRoot(String expr) {
        // The lookbehind strips "root." only where it starts a name: "root.comp1.T*2" gives
        // "comp1.T*2", but "a.root.x" is left unchanged.
        return expr == null ? null : expr.replaceAll("(?<![\\w.])root\\.", "");
    }
}
