/*
 * Base class for the operations behind solver features: it builds a property registry from its
 * building blocks, runs one operation with logging, cancellation tracking and problem reporting,
 * and walks a feature's sub-features recursively for mesh cases, plotting, probes and parameters.
 * Execution runs through execute, which stores the sequence and feature in fields, calls the
 * subclass's doExecute with a shared run state, and then turns exceptions, native stop messages
 * and collected warnings into problem features and a final feature status. The fields sequence and
 * feature are only set while execute runs, so the solution helpers that read them belong inside
 * doExecute. setViewID must be called before getID, because reading the id locks the view tag.
 */
package com.zentaria.solver;

import com.zentaria.clientserver.util.ServiceManager;
import com.zentaria.model.automodeling.SolverOperationNames;
import com.zentaria.model.internal.Expr;
import com.zentaria.model.internal.ExprList;
import com.zentaria.model.internal.FEATURE_STATUS;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelParam;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.ResultFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverProblemFeature;
import com.zentaria.model.internal.SolverProblemFeatureList;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.SolverSequenceList;
import com.zentaria.model.internal.XMeshNative;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.MultiphysicsEvent;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.model.operations.ISolverOperation;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.SolveCallbackRegistry;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.nativeutil.runnable.FlRunInfo;
import com.zentaria.nativeutil.runnable.RunManager;
import com.zentaria.nativeutil.runnable.RunMessageCollector;
import com.zentaria.solver.events.SolverEvent;
import com.zentaria.solver.solution.ResultPlotter;
import com.zentaria.solver.solution.SolutionProbeUpdater;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.cluster.ClusterStatus;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.StringSplitter;

import java.io.File;
import java.util.Iterator;

/**
 * Subclasses supply doExecute, doClear and hasSolverLog; most other interface methods are no-op
 * hooks or return fixed defaults, and every matrix and vector accessor throws.
 */
public abstract class SolverOperation implements ISolverOperation<AbstractSolverProps> {

    /**
     * Returned by getID, and also used as the prefix of the property registry's name.
     */
    private String operationId;
    /**
     * Starts empty and can only be changed through setViewID, and only before getID is first
     * called.
     */
    private String viewTagAdd;
    protected AbstractSolverProps[] buildingBlocks;
    /**
     * Set at the start of execute and reset to null in its finally block; storeLinpoint,
     * setSolutionInput and createSolution dereference it, so they only work during a run.
     */
    protected SolverFeature feature;
    /**
     * Same lifetime as feature: non-null only while execute is running.
     */
    protected SolverSequence sequence;
    /**
     * Becomes true on the first getID call, after which setViewID throws.
     */
    private boolean idRead;
    /**
     * Filled by the building blocks in initialize; its unit converter must be set before they
     * collect their properties.
     */
    protected PropertyRegistry propSet;

    /**
     * The registry name is the id plus "props", so an id "op1" gives a registry named "op1props".
     */
    public SolverOperation(final String operationId, final AbstractSolverProps[] buildingBlocks) {
        this.idRead = false;
        this.operationId = operationId;
        this.propSet = new PropertyRegistry(operationId + "props", "id_properties");
        this.buildingBlocks = buildingBlocks;
        this.viewTagAdd = "";
    }

    /**
     * The unit converter comes from the sequence when there is one, otherwise from parent, so
     * parent must be non-null when seq is null. Building blocks add their properties in array
     * order, and addInit runs last so a subclass sees the complete registry.
     */
    public final void initialize(final SolverSequence seq, final PropFeature parent) {
        if (seq != null) {
            this.propSet.setUnitConverter(seq.getConverter());
        }
        else {
            this.propSet.setUnitConverter(parent.getConverter());
        }
        for (final AbstractSolverProps build : this.buildingBlocks) {
            build.collectProps(this.propSet, parent);
        }
        this.addInit(seq, parent);
    }

    /**
     * Default no-op hooks; subclasses override only the ones they need.
     */
    @Override
    public void postCreateInit(final SolverSequence seq, final SolverFeature parent) {
    }

    @Override
    public void addEventHandlers(final ModelEventManager eventMgr, final SolverSequence seq, final SolverFeature parent) {
    }

    @Override
    public void addInit(final SolverSequence seq, final PropFeature parent) {
    }

    @Override
    public void handleEvent(final MultiphysicsEvent e, final SolverSequence seq, final SolverFeature parent) {
    }

    /**
     * Pre-order walk: this operation's own mesh cases are applied before any child's. An inactive
     * feature skips its whole subtree. Every child's operation is cast to SolverOperation, so all
     * sub-features must carry one.
     */
    @Override
    public final void addMCases(final SolverSequence seq, final SolverFeature parent, final String meshTag) throws FlException {
        if (parent.isActive()) {
            this.applyMCases(seq, parent, meshTag);
            // Children are visited only when the allowed sub-operation list is non-empty; an
            // override that returns an empty array turns off this recursion.
            if (this.getAllowedSubOperations().length > 0) {
                for (final PropFeature subOp : parent.feature()) {
                    ((SolverOperation) subOp.getOperation()).addMCases(seq, (SolverFeature) subOp, meshTag);
                }
            }
        }
    }

    protected void applyMCases(final SolverSequence seq, final SolverFeature parent, final String meshTag) throws FlException {
    }

    /**
     * Short-circuit search: returns true as soon as this feature or any active descendant reports
     * a result mesh case. An inactive feature returns false without looking at its children.
     */
    public final boolean useResMcase(final SolverSequence seq, final SolverFeature parent) throws FlException {
        if (parent.isActive()) {
            if (this.hasResultMCase(seq, parent)) {
                return true;
            }
            if (this.getAllowedSubOperations().length > 0) {
                for (final PropFeature subOp : parent.feature()) {
                    if (((SolverOperation) subOp.getOperation()).useResMcase(seq, (SolverFeature) subOp)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected boolean hasResultMCase(final SolverSequence seq, final SolverFeature parent) {
        return false;
    }

    /**
     * The same solState array is passed through the operations of a run, so element 0 holds the
     * shared run state. The feature ends as ERROR, WARNING or BUILT, in that order of precedence.
     */
    public final void execute(final SolverSequence seq, final SolverFeature parent, final ISolverPropCollector[] solState) throws FlException {
        this.sequence = seq;
        this.feature = parent;
        // The run state is created only by the first operation of a run; later operations reuse
        // it, so the autosave name is set once per run.
        if (solState[0] == null) {
            solState[0] = new SolverRunState();
            // An unset autosave property counts as "on" and is then written explicitly, so later
            // reads see the value without the default.
            if ("on".equals(System.getProperty("cs.autosave", "on"))) {
                System.setProperty("cs.autosave", "on");
                if (System.getProperty("cs.recoverydir") == null) {
                    System.setProperty("cs.recoverydir", SystemUtil.getSettingsDirName() + File.separator + "recoveries");
                }
                // nr becomes the 1-based position of seq in its containing list: the third
                // sequence gives "solution3.mphbin". If seq is not found, nr ends as the list size
                // plus one.
                int nr = 1;
                final Iterator<?> it = ((SolverSequenceList) seq.getContainer()).iterator();
                while (it.hasNext() && !it.next().equals(seq)) {
                    ++nr;
                }
                final String defaultSolutionName = "solution" + nr + ".mphbin";
                ((SolverRunState)solState[0]).getPrimaryResult().putString("autosavefilename", defaultSolutionName);
            }
        }
        // Old problems are cleared and the status set to EDITED before running, so a failed run
        // never keeps a stale BUILT status or old errors.
        parent.setStatus(FEATURE_STATUS.EDITED);
        parent.resetProblems();
        // add logging and cancelling.
        final RunMessageCollector runnableReg = new RunMessageCollector();
        // Registered so warnings and messages posted during doExecute are collected; it is
        // unregistered in the finally block on every path.
        RunManager.getInstance().register(runnableReg);
        boolean error = false;
        boolean warning = false;
        // Read once so the start and end log lines are always written as a pair.
        final boolean addLog = this.hasSolverLog();
        if (addLog) {
            this.logMessage("X_in_Y_started_at_Z#" + parent.getDisplayString() + "#" + seq.getDisplayString() + "#" + FlLocale.now());
        }
        // write message about time taken and cancellation status
        long timeTaken = -System.currentTimeMillis();
        String msg;
        try {
            // Inactive features skip doExecute but still pass through finally, so their status and
            // problem list are still updated.
            if (parent.isActive()) {
                this.doExecute((SolverRunState)solState[0]);
            }
        }
        catch (final FlException ex) {
            // Only FlException is converted here: addError records a problem feature and returns
            // the wrapped exception, which is rethrown after finally has run.
            error = true;
            throw this.addError(parent, ex);
        }
        finally {
            timeTaken += System.currentTimeMillis();
            if (addLog) {
                if (RunManager.getInstance().isCanceled()) {
                    this.logMessage("Canceled");
                }
                else if (RunManager.getInstance().isStopped()) {
                    this.logMessage("Stopped");
                }
                // The key and its arguments are joined with '#' and localized in logMessage; the
                // formatted elapsed time is appended to the same message.
                msg = "X_in_Y_solution_time_Z_s#" + parent.getDisplayString() + "#" + seq.getDisplayString() + "#" + Math.round(timeTaken / 1000.0);
                msg += SolverAdaptionUtils.formatElapsedTime((int)Math.round(timeTaken / 1000.0));
                this.logMessage(msg);
            }
            RunManager.getInstance().unregister(runnableReg);
            // A native stop flag above zero with messages makes the run an error even when
            // doExecute returned normally. The first line of the first message is the main text;
            // all its other lines and every line of later messages are appended, with "<CANCEL>"
            // markers removed. For msgs {"A\nB", "C"} the message is A, then B, then C.
            final NativeArgs stateArgs = ((SolverRunState)solState[0]).getSecondaryResult();
            if (stateArgs != null && stateArgs.has("stop") && stateArgs.getInt("stop") > 0 && stateArgs.has("msg")) {
                final String[] msgs = stateArgs.getStringArray("msg");
                if (msgs.length > 0) {
                    error = true;
                    final String[] parts = msgs[0].split("\n");
                    FlException stopError = new FlException(parts[0].replace("<CANCEL>", ""));
                    for (int n = 1; n < parts.length; ++n) {
                        stopError.appendMessage(parts[n].replace("<CANCEL>", ""));
                    }
                    for (int i = 1; i < msgs.length; ++i) {
                        final String[] parts2 = msgs[i].split("\n");
                        for (int j = 0; j < parts2.length; ++j) {
                            stopError.appendMessage(parts2[j].replace("<CANCEL>", ""));
                        }
                    }
                    // The error is recorded as a problem and kept on the run state instead of
                    // being thrown.
                    stopError = this.addError(parent, stopError);
                    ((SolverRunState)solState[0]).setError(stopError);
                }
            }
            final String[] warnings = runnableReg.getWarnings();
            // Warnings count only if the first one is non-empty. Fewer than 10 become one
            // SolverWarning each; 10 or more are joined into a single warning, so 12 warnings give
            // one problem with 12 lines.
            if (warnings.length > 0 && warnings[0].length() > 0) {
                warning = true;
                final SolverProblemFeatureList pfl = parent.problem();
                if (warnings.length < 10) {
                    for (final String s : warnings) {
                        final SolverProblemFeature pf = (SolverProblemFeature) pfl.create(pfl.uniquetag("warning"), "SolverWarning");
                        pf.set("message", s);
                    }
                }
                else {
                    final SolverProblemFeature pf = (SolverProblemFeature) pfl.create(pfl.uniquetag("warning"), "SolverWarning");
                    msg = StringSplitter.join(warnings, "\n");
                    pf.set("message", msg);
                }
            }
            if (addLog) {
                // The collected log is stored in the feature's "message" property only when this
                // operation logs, which is the same property clearSolverLog empties.
                msg = runnableReg.getMessages();
                if (msg != null) {
                    parent.set("message", msg);
                }
            }
            // Cleared before the status is set, so the helpers that read these fields cannot run
            // with state left over from this run.
            this.sequence = null;
            this.feature = null;
            if (error) {
                parent.setStatus(FEATURE_STATUS.ERROR);
            }
            else if (warning) {
                parent.setStatus(FEATURE_STATUS.WARNING);
            }
            else {
                parent.setStatus(FEATURE_STATUS.BUILT);
            }
        }
    }

    /**
     * The text is passed through FlLocale.getString, which is where keys with '#' arguments are
     * localized; the message is posted with progress reporting switched off.
     */
    private void logMessage(final String msg) {
        final FlRunInfo messageInfo = new FlRunInfo(true, false, false, null);
        messageInfo.setMessages(new String[] { FlLocale.getString(msg) }, new int[] { -1 });
        messageInfo.setProgressEnabled(false);
        RunManager.getInstance().post(messageInfo);
    }

    /**
     * Returns the exception the caller should throw. A cancel exception creates no problem feature
     * and is replaced by a plain "Canceled_computation" exception; any other error adds a
     * SolverError problem to feat.
     */
    public FlException addError(final SolverFeature feat, FlException err) {
        if (!err.isCancelException()) {
            final SolverProblemFeatureList pfl = feat.problem();
            final SolverProblemFeature problem = (SolverProblemFeature) pfl.create(pfl.uniquetag("error"), "SolverError");
            // A top stack frame whose file name starts with "Detail: " carries a detail key; the
            // rest of the name is localized and added as a "Detail" parameter.
            StackTraceElement[] trace = err.getStackTrace();
            if (trace.length > 0) {
                final String fileName = trace[0].getFileName();
                if (fileName != null && fileName.startsWith("Detail: ")) {
                    final String det = fileName.replaceFirst("Detail: ", "");
                    if (det.length() > 0) {
                        err.addParameterPair("Detail", FlLocale.getErrorString(det));
                    }
                }
            }
            problem.set("message", err.niceString());
            // The loop climbs two container levels per step (feature list, then owning feature)
            // until it reaches the SolverSequence, prepending each tag. A feature "s1" under "st1"
            // gives "st1/s1". It relies on a SolverSequence being among the ancestors.
            String tag = feat.tag();
            PrimitiveModelEntity container;
            for (container = feat.getContainer().getContainer(); !(container instanceof SolverSequence); tag = container.getTag() + "/" + tag, container = container.getContainer().getContainer()) {
            }
            final boolean test = System.getProperty("cs.testrun") != null;
            // Outside test runs, on a single machine or on the cluster root node, the error is
            // wrapped in a new top-level exception with Feature and Error parameters and the
            // original as cause; otherwise only a prefix is added to the original message.
            if (!test && (!SystemUtil.isCluster() || ClusterStatus.isRootNode())) {
                final FlException top = new FlException("The_following_feature_has_encountered_a_problem", err);
                top.addParameterPair("Feature", feat.name() + " (" + tag + ")");
                top.addParameterPair("Error", FlLocale.getErrorString(err.getMessage()));
                err = top;
            }
            else {
                err.prependMessage("Error_in_feature " + feat.name() + " (" + tag + ")");
            }
        }
        else {
            err = new FlException("Canceled_computation");
        }
        return err;
    }

    /**
     * Subclass work for one run; sequence and feature are set while it runs, and results go into
     * the shared run state.
     */
    protected abstract void doExecute(final SolverRunState solState) throws FlException;

    @Override
    public final void clear(final ISolverPropCollector[] solState) throws FlException {
        if (solState[0] == null) {
            solState[0] = new SolverRunState();
        }
        this.doClear((SolverRunState)solState[0]);
    }

    protected abstract void doClear(final SolverRunState solState);

    /**
     * Post-order, the reverse of addMCases: children remove their mesh cases before this operation
     * does.
     */
    @Override
    public final void removeMCases(final SolverSequence seq, final SolverFeature parent, final String meshTag) throws FlException {
        if (parent.isActive()) {
            if (this.getAllowedSubOperations().length > 0) {
                for (final PropFeature subOp : parent.feature()) {
                    ((SolverOperation) subOp.getOperation()).removeMCases(seq, (SolverFeature) subOp, meshTag);
                }
            }
            this.doRemoveMCases(seq, parent, meshTag);
        }
    }

    protected void doRemoveMCases(final SolverSequence seq, final SolverFeature parent, final String meshTag) throws FlException {
    }

    /**
     * Builds input arguments from the "linpsol" settings using the "linpmethod" value, creates the
     * solution and stores it under "ulinpoint" in the primary result. It must run inside
     * doExecute.
     */
    protected final void storeLinpoint(final SolverRunState solState) {
        final String initMethod = this.feature.getString("linpmethod");
        final String key = "linpsol";
        final NativeArgs linpointArgs = new NativeArgs();
        this.setSolutionInput(linpointArgs, initMethod, key);
        final Solution linp = this.createSolution(linpointArgs, initMethod, key);
        solState.getPrimaryResult().put("ulinpoint", linp);
    }

    /**
     * If the key's property is "zero", initArgs is left untouched and createSolution builds an
     * empty solution. Otherwise the source sequence must have both a solution and an Xmesh, or an
     * exception is thrown.
     */
    protected void setSolutionInput(final NativeArgs initArgs, final String initMethod, final String key) {
        if (!this.feature.getString(key).equals("zero")) {
            SolverSequence solseq;
            // With key+"use" set to "current", the sequence comes from the key property's
            // reference; otherwise from the reference stored in key+"use".
            if (this.feature.getString(key + "use").equals("current")) {
                solseq = (SolverSequence)this.feature.getReference(key);
            }
            else {
                solseq = (SolverSequence)this.feature.getReference(key + "use");
            }
            final Solution sol = (solseq != null) ? solseq.getSolution() : null;
            if (sol == null) {
                throw new FlException("Solution_not_initialized");
            }
            final Xmesh mesh = solseq.getXmesh();
            if (mesh == null) {
                throw new FlException("Xmesh_not_initialized");
            }
            // An initMethod of "sol" passes the source as "init"; any other method passes it as
            // "u".
            if (!initMethod.equals("sol")) {
                initArgs.put("u", sol);
            }
            else {
                initArgs.put("init", sol);
            }
            initArgs.put("xmesh", mesh);
            // Maps the current sequence's mesh to the source mesh, for cases where the two differ.
            SolverAdaptionUtils.setMeshMapping(initArgs, this.sequence.getXmesh(), mesh, this.feature.getModel());
            String type = "";
            // Only the key "notsol" reads the "not"-prefixed properties such as "notsolnum" and
            // "nott"; every other key reads "solnum" and "t".
            if (key.equals("notsol")) {
                type = "not";
            }
            final String solnum = this.feature.getString(type + "solnum");
            // "auto" adds nothing. "all" passes every index, so 3 stored solutions give {0, 1, 2},
            // and also sets solfile when the solution has a file index. "interp" passes the time t
            // instead. Any other value is read as a 1-based number and turned into 0-based, so 2
            // becomes {1}, but only when the solution has solution numbers.
            if (!solnum.equals("auto")) {
                if (solnum.equals("all")) {
                    final int[] allsolnum = new int[sol.getSolutionCount()];
                    for (int i = 0; i < allsolnum.length; ++i) {
                        allsolnum[i] = i;
                    }
                    if (allsolnum.length > 0) {
                        initArgs.put("solnum", allsolnum);
                    }
                    if (sol.getFileIndex() != -1) {
                        initArgs.put("solfile", 1);
                    }
                }
                else if (solnum.equals("interp")) {
                    initArgs.put("t", this.feature.getDouble(type + "t"));
                }
                else if (sol.getSolnumLength() != 0) {
                    initArgs.put("solnum", new int[] { this.feature.getInt(type + "solnum") - 1 });
                }
            }
        }
    }

    /**
     * Always builds on the save point's mesh, not on the source sequence's mesh. "init" always
     * creates from the arguments; otherwise a "zero" key gives an empty solution on the first mesh
     * case with index 0. A null result throws.
     */
    protected Solution createSolution(final NativeArgs initArgs, final String initMethod, final String key) {
        final Xmesh mesh = this.sequence.getSavePoint().getXmesh().getXmesh();
        if (mesh == null) {
            throw new FlException("Xmesh_not_initialized");
        }
        Solution sol = null;
        if (initMethod.equals("init")) {
            sol = mesh.createSolution(initArgs);
        }
        else if (this.feature.getString(key).equals("zero")) {
            final int[] zerosolnum = Solution.emptySolnum();
            sol = new Solution();
            sol.init(0, "", zerosolnum, mesh.getMeshCases()[0]);
            sol.setIndex(0);
        }
        else {
            sol = mesh.createSolution(initArgs);
        }
        if (sol == null) {
            throw new FlException("Solution_not_initialized");
        }
        return sol;
    }

    /**
     * Unsupported by default; only operations that override it can supply solution meshes or save
     * points.
     */
    @Override
    public void getSolutionXmesh(final SolverSequence seq, final SolverFeature parent, final XMeshNative inputX, final Solution seqSol, final ModelEntity cmp, final ISolverPropCollector solState) {
        throw new RuntimeException("Unsupported function");
    }

    @Override
    public void genSavePoint(final SolverSequence seq, final SolverFeature parent, final ModelEntity cmp) {
        throw new RuntimeException("Unsupported function");
    }

    /**
     * Reading the id locks the view tag: any later setViewID call throws.
     */
    public final String getID() {
        this.idRead = true;
        return this.operationId;
    }

    public final String getViewTagAdd() {
        return this.viewTagAdd;
    }

    /**
     * Must be called before getID.
     */
    public final void setViewID(final String viewTagAdd) {
        if (this.idRead) {
            throw new RuntimeException("Id was already read.");
        }
        this.viewTagAdd = viewTagAdd;
    }

    public final PropertyRegistry getPropSet() {
        return this.propSet;
    }

    public AbstractSolverProps[] getBuildingBlocks() {
        return this.buildingBlocks;
    }

    @Override
    public boolean hasSelection() {
        return false;
    }

    /**
     * Controls whether execute logs start, end and collected messages, and whether clearSolverLog
     * does anything.
     */
    public abstract boolean hasSolverLog();

    public final void clearSolverLog(final SolverFeature feat) {
        if (this.hasSolverLog()) {
            feat.set("message", "");
        }
    }

    /**
     * Pre-order walk over active features. Unlike addMCases it recurses regardless of
     * getAllowedSubOperations.
     */
    @Override
    public void registerPlotWhileSolvingRenderer(final SolverSequence seq, final SolverFeature parent) {
        if (parent.isActive()) {
            this.registerPlotRenderer(seq, parent);
            for (final PropFeature subOp : parent.feature()) {
                ((SolverOperation) subOp.getOperation()).registerPlotWhileSolvingRenderer(seq, (SolverFeature) subOp);
            }
        }
    }

    /**
     * With plotting on, the plot group is checked against the solution that is actually shown; an
     * active auto-remesh or time-adaption child replaces it with that child's "tadapsol" sequence,
     * and the last such child wins. If the render service is missing, nothing is registered.
     */
    private void registerPlotRenderer(final SolverSequence seq, final SolverFeature parent) throws FlException {
        boolean cont = false;
        if (parent.hasProperty("plot") && "on".equals(parent.getString("plot"))) {
            final ResultFeature plotgrp = (ResultFeature) parent.getReference("plotgroup");
            SolverSequence meshseq = seq;
            for (final PropFeature subfeat : parent.feature()) {
                if ((subfeat.getOperationID().equals(SolverOperationNames.Names.AUTOREMESH.getPrimaryName()) || subfeat.getOperationID().equals(SolverOperationNames.Names.TIMEADAPTION.getPrimaryName())) && subfeat.isActive()) {
                    meshseq = (SolverSequence)parent.feature(subfeat.tag()).getReference("tadapsol");
                }
            }
            if (plotgrp != null && SolverAdaptionUtils.usesSolution(plotgrp, meshseq, false)) {
                final com.zentaria.nativeutil.PlotRenderService renderH = (com.zentaria.nativeutil.PlotRenderService)ServiceManager.INSTANCE.getService(com.zentaria.nativeutil.PlotRenderService.class.getName());
                if (renderH != null) {
                    renderH.addRenderer(new ResultPlotter(parent));
                    cont = true;
                }
            }
        }
        // Fallback for probes when no plot renderer was added: "all" needs at least one active
        // model probe, and "manual" needs a non-empty probe list. At most one renderer is added
        // per feature.
        if (!cont && parent.hasProperty("probesel") && (("all".equals(parent.getString("probesel")) && parent.getModel().probe().getActiveList().size() > 0) || ("manual".equals(parent.getString("probesel")) && parent.getStringArray("probes").length > 0))) {
            final com.zentaria.nativeutil.PlotRenderService renderH = (com.zentaria.nativeutil.PlotRenderService)ServiceManager.INSTANCE.getService(com.zentaria.nativeutil.PlotRenderService.class.getName());
            if (renderH != null) {
                renderH.addRenderer(new ResultPlotter(parent));
            }
        }
    }

    @Override
    public void registerPlotWhileSolvingCallback(final SolverSequence seq, final SolverFeature parent) {
        if (parent.isActive()) {
            this.registerPlotCallback(seq, parent);
            for (final PropFeature subOp : parent.feature()) {
                ((SolverOperation) subOp.getOperation()).registerPlotWhileSolvingCallback(seq, (SolverFeature) subOp);
            }
        }
    }

    /**
     * Works like registerPlotRenderer, but adds a probe-updating solve callback, and passes true
     * as the third argument of usesSolution.
     */
    protected void registerPlotCallback(final SolverSequence seq, final SolverFeature parent) throws FlException {
        boolean cont = false;
        if (parent.hasProperty("plot") && "on".equals(parent.getString("plot"))) {
            final ResultFeature plotgrp = (ResultFeature) parent.getReference("plotgroup");
            SolverSequence meshseq = seq;
            for (final PropFeature subfeat : parent.feature()) {
                if ((subfeat.getOperationID().equals(SolverOperationNames.Names.AUTOREMESH.getPrimaryName()) || subfeat.getOperationID().equals(SolverOperationNames.Names.TIMEADAPTION.getPrimaryName())) && subfeat.isActive()) {
                    meshseq = (SolverSequence)parent.feature(subfeat.tag()).getReference("tadapsol");
                }
            }
            // The third argument is true here and false in registerPlotRenderer; once a probe
            // updater is added, the probe fallback below is skipped, so at most one updater is
            // added per feature.
            if (plotgrp != null && SolverAdaptionUtils.usesSolution(plotgrp, meshseq, true)) {
                SolveCallbackRegistry.getInstance().addCallback(new SolutionProbeUpdater(parent));
                cont = true;
                plotgrp.getGroupRenderPostData();
            }
        }
        if (!cont && parent.hasProperty("probesel") && (("all".equals(parent.getString("probesel")) && parent.getModel().probe().getActiveList().size() > 0) || ("manual".equals(parent.getString("probesel")) && parent.getStringArray("probes").length > 0))) {
            SolveCallbackRegistry.getInstance().addCallback(new SolutionProbeUpdater(parent));
        }
    }

    /**
     * Pre-order over active features; unregisterModelParameters uses the same order instead of
     * reversing it.
     */
    public void registerModelParameters(final SolverFeature parent) {
        if (parent.isActive()) {
            this.onRegisterParameters(parent);
            for (final PropFeature subFeat : parent.feature()) {
                ((SolverOperation) subFeat.getOperation()).registerModelParameters((SolverFeature) subFeat);
            }
        }
    }

    protected void onRegisterParameters(final SolverFeature parent) throws FlException {
    }

    public void unregisterModelParameters(final SolverFeature parent) {
        if (parent.isActive()) {
            this.onUnregisterParameters(parent);
            for (final PropFeature subFeat : parent.feature()) {
                ((SolverOperation) subFeat.getOperation()).unregisterModelParameters((SolverFeature) subFeat);
            }
        }
    }

    protected void onUnregisterParameters(final SolverFeature parent) throws FlException {
    }

    /**
     * Checks every variable expression and then the parameter list with no early exit; the result
     * is true if the name appears in any of them.
     */
    protected boolean referencesVariable(final SolverFeature feat, final String name) {
        final ExprList expr = feat.getModel().variable();
        final ModelParam params = feat.getModel().param();
        boolean references = false;
        for (final Expr e : expr) {
            references |= StringSplitter.contains(e.varnames(), name);
        }
        references |= StringSplitter.contains(params.varnames(), name);
        return references;
    }

    @Override
    public String[] getAllowedSubOperations() {
        return SolverOperationID.problemNames;
    }

    @Override
    public void reInitializeThis() {
    }

    @Override
    public void postLoadInitializeThis() {
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

    @Override
    public String getDefaultName(final SolverFeature parent) {
        return null;
    }

    @Override
    public void handleEvent(final ModelEntityListEvent e, final SolverSequence seq, final SolverFeature parent) {
        SolverEvent.handlerFor(SolverEvent.valueOf(e.getTag())).onModelEntityListEvent(seq, parent, e);
    }

    @Override
    public void handleEvent(final ModelEntityEvent e, final SolverSequence seq, final SolverFeature parent) {
        SolverEvent.handlerFor(SolverEvent.valueOf(e.getTag())).onModelEntityEvent(seq, parent, e);
    }

    @Override
    public void handleEvent(final PropertyEvent e, final SolverSequence seq, final SolverFeature parent) {
        SolverEvent.handlerFor(SolverEvent.valueOf(e.getTag())).onPropertyEvent(seq, parent, e);
    }

    @Override
    public boolean isReal(final String param) {
        throw new FlException("Unsupported_operation");
    }

    @Override
    public int getM(final String param) {
        throw new FlException("Unsupported_operation");
    }

    @Override
    public int getN(final String param) {
        throw new FlException("Unsupported_operation");
    }

    @Override
    public int getNnz(final String param) {
        throw new FlException("Unsupported_operation");
    }

    @Override
    public double[] getSparseMatrixVal(final String param) {
        throw new FlException("Unsupported_operation");
    }

    @Override
    public int[] getSparseMatrixCol(final String param) {
        throw new FlException("Unsupported_operation");
    }

    @Override
    public int[] getSparseMatrixRow(final String param) {
        throw new FlException("Unsupported_operation");
    }

    @Override
    public double[] getVector(final String param) {
        throw new FlException("Unsupported_operation");
    }

    @Override
    public double[] getSparseMatrixValImag(final String param) {
        throw new FlException("Unsupported_operation");
    }

    @Override
    public double[] getVectorImag(final String param) {
        throw new FlException("Unsupported_operation");
    }

    @Override
    public double[] getSparseMatrixValBlock(final String param, final int rowblock, final int colblock) {
        throw new FlException("Unsupported_operation");
    }

    @Override
    public int[] getSparseMatrixColBlock(final String param, final int rowblock, final int colblock) {
        throw new FlException("Unsupported_operation");
    }

    @Override
    public int[] getSparseMatrixRowBlock(final String param, final int rowblock, final int colblock) {
        throw new FlException("Unsupported_operation");
    }

    @Override
    public double[] getVectorBlock(final String param, final int rowblock, final int colblock) {
        throw new FlException("Unsupported_operation");
    }

    @Override
    public double[] getSparseMatrixValImagBlock(final String param, final int rowblock, final int colblock) {
        throw new FlException("Unsupported_operation");
    }

    @Override
    public double[] getVectorImagBlock(final String param, final int rowblock, final int colblock) {
        throw new FlException("Unsupported_operation");
    }

    @Override
    public boolean addResMcase(final SolverSequence seq, final SolverFeature parent) {
        return false;
    }

    @Override
    public void mCaseHandle(final SolverSequence seq, final SolverFeature parent, final String meshTag, final boolean rebuild) {
    }

    @Override
    public void setContinueTList(final double[] tlist) {
    }

    @Override
    public void setContinueFromSolution(final String type) {
    }

    @Override
    public void setContinueParams(final double[] tlist, final String[] plist) {
    }

    @Override
    public FlStringList getComp(final PropFeature op) {
        return new FlStringList();
    }

    /**
     * Climbs the container chain and stops at the first Model, SolverSequence, or feature whose
     * operation is a SolverOperation; entities in between, such as feature lists, are skipped.
     * Returns null for a null feature or when the climb reaches something that is not a
     * ModelEntity.
     */
    public static ModelEntity getParent(final PropFeature feat) {
        if (feat == null) {
            return null;
        }
        PrimitiveModelEntity parent;
        for (parent = feat.getContainer(); parent != null && parent instanceof ModelEntity; parent = parent.getContainer()) {
            if (parent instanceof Model || parent instanceof SolverSequence) {
                break;
            }
            if (parent instanceof PropFeature && SolverOperationID.isEntityOfType((PropFeature)parent, SolverOperation.class)) {
                break;
            }
        }
        if (parent != null && parent instanceof ModelEntity) {
            return (ModelEntity)parent;
        }
        return null;
    }
    /**
     * Default: removing this operation's feature can be undone.
     */
    public boolean canUndoRemove() {
        return true;
    }
}
