package com.zentaria.model.automodeling;

/**
 * The names of the solver operations. Each operation has a primary name (the one features are
 * created with and compared against), any alias names after it (none are defined at present), and an op code
 * (the prefix of the tags of its features).
 */
public class SolverOperationNames {

    /**
     * Each constant's first name is its primary name, and its op code is its tag prefix. Names
     * after the first are aliases.
     */
    public enum Names {
        STUDYSTEP("st", "StudyStep"),
        VARS("v", "Variables"),
        ASSEMBLE("a", "Assemble"),
        STAT("s", "Stationary"),
        STATATTRIB("sa", "StationaryAttribute"),
        EIG("e", "Eigenvalue"),
        OPT("o", "Optimization"),
        FIELD("comp", "Field"),
        CONTROLFIELD("cf", "ControlField"),
        STATE("state", "State"),
        CONTROLSTATE("cstate", "ControlState"),
        STATESPACE("sp", "StateSpace"),
        DIRECT("d", "Direct"),
        ITERATIVE("i", "Iterative"),
        SOR("so", "SOR"),
        SORVEC("sv", "SORVector"),
        SORGAUGE("sg", "SORGauge"),
        SORLINE("sl", "SORLine"),
        VANKA("va", "Vanka"),
        ILU("ilu", "ILU"),
        JACOBI("ja", "Jacobi"),
        KRYLOVPRECONDITIONER("kp", "KrylovPreconditioner"),
        MG("mg", "Multigrid"),
        PRESMOOTH("pr", "PreSmoother"),
        POSTSMOOTH("po", "PostSmoother"),
        COARSESOLVE("cs", "Coarse"),
        COUP("fc", "FullyCoupled"),
        SEG("se", "Segregated"),
        SEGST("ss", "SegregatedStep"),
        LUMPEDST("ls", "LumpedStep"),
        /**
         * This op code is mixed case, so its tags are "aDef1", "aDef2" and so on.
         */
        ADV("aDef", "Advanced"),
        PREVIOUSSOLUTION("ps", "PreviousSolution"),
        PARAM("p", "Parametric"),
        SENS("sen", "Sensitivity"),
        TIME("t", "Time"),
        TIMEADAPTION("ta", "TimeAdaption"),
        AUTOREMESH("ar", "AutoRemesh"),
        TIMEATTRIB("tat", "TimeAttribute"),
        PLUGFLOW("pf", "Plugflow"),
        TIMEDISC("td", "TimeDiscrete"),
        TIMEEXPLICIT("te", "TimeExplicit"),
        TIMEPARAM("tp", "TimeParametric"),
        STOPCOND("sc", "StopCondition"),
        STATACC("sac", "StationaryAcceleration"),
        AWE("awe", "AWE"),
        MODAL("mo", "Modal"),
        SOLUTION("su", "Solution"),
        ADAPTION("ad", "Adaption"),
        /**
         * ERROR, PROBLEM and WARNING use whole words as op codes, giving tags such as "error1".
         */
        ERROR("error", "SolverError"),
        PROBLEM("problem", "Problem"),
        WARNING("warning", "SolverWarning"),
        LOWERLIMIT("ll", "LowerLimit");

        private final String opCode;
        private final String[] names;

        /**
         * names must hold at least one entry, because getPrimaryName() reads names[0].
         */
        Names(final String opCode, final String... names) {
            this.opCode = opCode;
            this.names = names;
        }

        /** All names of the operation: the primary name first, then the aliases. */
        public String[] getNames() {
            // Returns a copy, so callers cannot change the names.
            return names.clone();
        }

        public String getPrimaryName() {
            return names[0];
        }

        /** The tag prefix of features of this operation, for example "fc" for FullyCoupled. */
        public String getOpCode() {
            return opCode;
        }

        /** The tag of the first feature of this operation, for example "fc1". */
        public String getDefaultOpCode() {
            // Always ends in "1" and does not look for a free tag.
            return opCode + "1";
        }
    }
}
