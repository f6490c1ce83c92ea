/*
 * Joins PropCheck objects, added through add, into one check whose mode, all-of or any-of, is
 * fixed at construction. Both isValid methods pass through accepts, which runs the same test over
 * every stored check. Allowed values and descriptions come only from checks that give a list of
 * values: any-of merges all such lists, while all-of keeps the first list filtered by isValid.
 * describeValid and getDefaultValue read the checks in the order they were added.
 */
package com.zentaria.nativeutil.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Several checks joined. By default every check must accept a value (all-of); in any-of mode
 * (the alternatives of a PropertyHandle) one accepting check is enough, and the allowed values and
 * descriptions are those of all checks in order, each value once.
 */
public class CompoundCheck extends PropCheck {
    private final List<PropCheck> checks = new ArrayList<PropCheck>();
    private final boolean anyOf;

    public CompoundCheck(boolean anyOf) {
        this.anyOf = anyOf;
    }

    public CompoundCheck add(PropCheck check) {
        // Null checks are dropped, and add returns this so calls can be chained.
        if (check != null)
            this.checks.add(check);
        return this;
    }

    void clear() {
        this.checks.clear();
    }

    public Object[] getChecks() {
        return this.checks.toArray();
    }

    @Override
    public boolean isValid(String value) {
        return accepts(c -> c.isValid(value));
    }

    @Override
    public boolean isValid(String[] values) {
        return accepts(c -> c.isValid(values));
    }

    /** Any-of: one check accepts; all-of: every check accepts; with no checks everything is accepted. */
    private boolean accepts(Predicate<PropCheck> test) {
        if (this.checks.isEmpty())
            return true;
        return this.anyOf ? this.checks.stream().anyMatch(test) : this.checks.stream().allMatch(test);
    }

    @Override
    public String[] getAllowedValues() {
        // A check returning null allowed values adds no list; the result is null only when no
        // check gives one, while an empty list from any check still gives an empty array.
        if (this.anyOf) {
            List<String> all = new ArrayList<String>();
            boolean any = false;
            for (PropCheck c : this.checks) {
                String[] a = c.getAllowedValues();
                if (a != null) {
                    any = true;
                    for (String s : a)
                        if (!all.contains(s))
                            all.add(s);
                }
            }
            return any ? all.toArray(new String[0]) : null;
        }
        // All-of uses only the first check that lists values and keeps those every check accepts:
        // choices {a,b,c} joined with a check rejecting b give {a,c}.
        for (PropCheck c : this.checks) {
            String[] a = c.getAllowedValues();
            if (a != null) {
                List<String> ok = new ArrayList<String>();
                for (String s : a)
                    if (isValid(s))
                        ok.add(s);
                return ok.toArray(new String[0]);
            }
        }
        return null;
    }

    @Override
    public String[] getDescriptions() {
        if (this.anyOf) {
            List<String> all = new ArrayList<String>();
            List<String> values = new ArrayList<String>();
            boolean any = false;
            for (PropCheck c : this.checks) {
                String[] a = c.getAllowedValues();
                if (a != null) {
                    any = true;
                    String[] d = c.getDescriptions();
                    for (int i = 0; i < a.length; i++)
                        if (!values.contains(a[i]) && values.add(a[i]))
                            all.add(d != null && i < d.length ? d[i] : "#" + a[i]);
                }
            }
            return any ? all.toArray(new String[0]) : null;
        }
        for (PropCheck c : this.checks) {
            String[] a = c.getAllowedValues();
            if (a != null) {
                String[] d = c.getDescriptions();
                List<String> res = new ArrayList<String>();
                // Labels are filtered by the same index and test as getAllowedValues, so both
                // results stay in step for the same checks.
                for (int i = 0; i < a.length; i++)
                    if (isValid(a[i]))
                        res.add(d != null && i < d.length ? d[i] : "#" + a[i]);
                return res.toArray(new String[0]);
            }
        }
        return null;
    }

    @Override
    public String[] describeValid() {
        List<String> all = new ArrayList<String>();
        // Texts from every check are concatenated in order, in both modes, without dropping
        // duplicates.
        for (PropCheck c : this.checks)
            for (String s : c.describeValid())
                all.add(s);
        return all.toArray(new String[0]);
    }

    @Override
    public Object getDefaultValue() {
        // The first non-null default among the checks wins.
        for (PropCheck c : this.checks) {
            Object d = c.getDefaultValue();
            if (d != null)
                return d;
        }
        return null;
    }
}
