package com.zentaria.core.solutions;

import com.zentaria.core.props.SolutionSource;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.nativeutil.properties.ActivationListener;
import com.zentaria.nativeutil.properties.Property;

/**
 * Side effect of the solution number and time properties prefix + "solnum" + suffix and
 * prefix + "t" + suffix: after a change, a solution number that the selected solutions no longer
 * have goes back to the first fixed choice, and a time outside the stored times is moved to the
 * nearest stored end.
 */
public class RecheckSideEffect implements ActivationListener {
    private final PropFeature feature;
    private final SolutionSource source;
    private final String[] fixedValues;
    private final String prefix;
    private final String suffix;

    public RecheckSideEffect(PropFeature feature, SolutionSource source, String[] fixedValues, String prefix, String suffix) {
        this.feature = feature;
        this.source = source;
        // Copied, so fixedValues must not be null.
        this.fixedValues = fixedValues.clone();
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public void activate(Property property) {
        // Both properties are rechecked on every change, whichever one triggered it.
        recheckNumber(this.prefix + "solnum" + this.suffix);
        recheckTime(this.prefix + "t" + this.suffix);
    }

    private void recheckNumber(String name) {
        // Without fixed choices there is nothing to fall back to, so the value is kept.
        if (!this.feature.hasProperty(name) || this.fixedValues.length == 0)
            return;
        String v = this.feature.getString(name);
        for (String f : this.fixedValues)
            if (f.equals(v))
                return;
        int n = this.source.getSolutionCount();
        try {
            int k = Integer.parseInt(v == null ? "" : v.trim());
            // Numbers from 1 up to the count stay, and with no solution counted any positive
            // number stays. With 3 solutions, 2 stays and 4 falls back.
            if (k >= 1 && (n == 0 || k <= n))
                return;
        } catch (NumberFormatException e) {
            // neither a fixed choice nor a number
        }
        // Reached for 0, negative numbers, numbers above the count and non-numbers.
        this.feature.set(name, this.fixedValues[0]);
    }

    private void recheckTime(String name) {
        if (!this.feature.hasProperty(name))
            return;
        double[] times = this.source.getParameterValues();
        // Without stored times there is no range to move the time into.
        if (times.length == 0)
            return;
        double t;
        try {
            t = Double.parseDouble(this.feature.getString(name).trim());
        } catch (NumberFormatException | NullPointerException e) {
            return;
        }
        double min = times[0];
        double max = times[0];
        for (double x : times) {
            min = Math.min(min, x);
            max = Math.max(max, x);
        }
        // With times from 0.1 to 2, t = 5 becomes 2. A t inside the range is kept even when no
        // stored time equals it.
        if (t < min)
            this.feature.set(name, min);
        else if (t > max)
            this.feature.set(name, max);
    }
}
