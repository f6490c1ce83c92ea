package com.zentaria.model.internal;

/** The solution sequences of a model (model.sol()). */
public class SolverSequenceList extends ModelEntityList<SolverSequence> {

    /** The sequences by tag, in list order. */
    public org.eclipse.emf.common.util.EMap<String, SolverSequence> getSolseqs() {
        // A fresh map each call, so putting into it or removing from it does not change the list.
        org.eclipse.emf.common.util.EMap<String, SolverSequence> m =
            new org.eclipse.emf.common.util.BasicEMap<String, SolverSequence>();
        for (SolverSequence s : this) {
            m.put(s.tag(), s);
        }
        return m;
    }

    @Override
    protected SolverSequence newEntity(final String tag, final String type) {
        // type is ignored: every sequence is a plain one named after its tag.
        SolverSequence s = new SolverSequence();
        nameAfterTag(s, tag);
        return s;
    }
}
