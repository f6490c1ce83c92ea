package com.zentaria.core.solutions;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.interfaces.IUnitConverter;

import org.eclipse.emf.ecore.EObject;

/**
 * Unit check of a time that selects a stored solution; the description of a solution number is
 * the time of that solution in the sequence referenced by solProp.
 */
public class SolutionTimeCheck extends UnitCheck {
    private final PropFeature owner;
    private final String solProp;
    private final String solnumProp;

    public SolutionTimeCheck(String dimension, IUnitConverter converter, PropFeature feature, PropFeature owner, String solProp, String solnumProp) {
        super(dimension, converter, feature);
        this.owner = owner;
        this.solProp = solProp;
        this.solnumProp = solnumProp;
        // Registers both properties as ones the allowed values depend on.
        setAllowedValuesDependProps(new String[] {solProp, solnumProp});
    }

    /** "#t" for the time t of solution number value, "#" + value otherwise. */
    @Override
    public String getDescription(String value) {
        double[] times = times();
        try {
            // trim() lets " 2 " select solution 2. A null value throws NullPointerException, which
            // is caught below and gives "#null".
            int k = Integer.parseInt(value.trim());
            // Numbers are 1-based: "1" describes times[0]. 0, or a number past the last time,
            // falls through to the plain description.
            if (k >= 1 && k <= times.length)
                return "#" + times[k - 1];
        } catch (NumberFormatException | NullPointerException e) {
            // not a solution number
        }
        return "#" + value;
    }

    private double[] times() {
        // No owner or no solProp gives no times, so every value gets the plain "#" + value
        // description.
        if (this.owner == null || !this.owner.hasProperty(this.solProp))
            return new double[0];
        EObject ref = this.owner.getReference(this.solProp);
        // Any other referenced object, or a sequence without a stored solution, also gives no
        // times.
        if (ref instanceof SolverSequence && ((SolverSequence) ref).getSolutionnative() != null)
            return ((SolverSequence) ref).getSolutionnative().getTListReal();
        return new double[0];
    }
}
