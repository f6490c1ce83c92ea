package com.zentaria.core.solutions;

import com.zentaria.core.props.SolutionSource;
import com.zentaria.nativeutil.properties.PropCheck;

/**
 * Check for a solution number: a whole number from 1 (0 too when allowZero) up to the number of
 * solutions the source selects, as counted by the last updateAllowedValues(); with no solution
 * counted yet there is no upper limit.
 */
public class SolutionNumberCheck extends PropCheck {
    private final SolutionSource source;
    private final boolean allowZero;
    private int count;

    public SolutionNumberCheck(SolutionSource source, String[] dependProps, boolean allowZero) {
        this.source = source;
        this.allowZero = allowZero;
        setAllowedValuesDependProps(dependProps);
    }

    @Override
    public void updateAllowedValues() {
        // The count is kept until the next update, and isValid and the value list use it.
        this.count = this.source.getSolutionCount();
    }

    @Override
    public boolean isValid(String value) {
        int k;
        try {
            k = Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        // allowZero only lowers the bound; 0 is still not among the listed values.
        return k >= (this.allowZero ? 0 : 1) && (this.count == 0 || k <= this.count);
    }

    /** The numbers 1..n, or null (any number) while no solution is counted. */
    @Override
    public String[] getAllowedValues() {
        // null gives no list to choose from, in step with isValid accepting any number from the
        // lower bound.
        if (this.count == 0)
            return null;
        String[] v = new String[this.count];
        // A count of 3 gives "1", "2", "3".
        for (int k = 1; k <= this.count; k++)
            v[k - 1] = Integer.toString(k);
        return v;
    }

    @Override
    public String[] describeValid() {
        return new String[] {this.count == 0 ? "A solution number" : "A solution number from 1 to " + this.count};
    }
}
