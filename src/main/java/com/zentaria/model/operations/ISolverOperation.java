/*
 * Declares the contract between a solver-sequence feature and its operation. It covers building
 * the property set, handling model events, keeping mesh cases, producing solutions and save
 * points, and answering queries for matrix and vector data held under parameter names. Most steps
 * receive the SolverSequence and the feature: as a PropFeature in the setup calls and as a
 * SolverFeature afterwards. State that is shared across a run arrives as ISolverPropCollector
 * objects.
 */
package com.zentaria.model.operations;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.XMeshNative;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.MultiphysicsEvent;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.util.classes.FlStringList;

/**
 * The operation of a solver-sequence feature, as the model tree drives it.
 *
 * @param <T> the type of the property groups the operation is built from
 */
public interface ISolverOperation<T> extends IOperation {

    /** Builds the property set for the feature (the unit converter comes from seq or parent). */
    void initialize(SolverSequence seq, PropFeature parent);

    /** The property groups the property set was built from. */
    T[] getBuildingBlocks();

    /**
     * A setup step that, like initialize, takes the feature as a PropFeature.
     */
    void addInit(SolverSequence seq, PropFeature parent);

    void postCreateInit(SolverSequence seq, SolverFeature parent);

    /**
     * Registers with the given event manager. Each of the four handleEvent overloads handles one
     * event class and also gets the sequence and the feature.
     */
    void addEventHandlers(ModelEventManager eventMgr, SolverSequence seq, SolverFeature parent);

    void handleEvent(MultiphysicsEvent e, SolverSequence seq, SolverFeature parent);

    void handleEvent(ModelEntityListEvent e, SolverSequence seq, SolverFeature parent);

    void handleEvent(ModelEntityEvent e, SolverSequence seq, SolverFeature parent);

    void handleEvent(PropertyEvent e, SolverSequence seq, SolverFeature parent);

    /**
     * Mesh cases are added and removed per mesh tag; mCaseHandle takes the tag and a rebuild flag.
     */
    void addMCases(SolverSequence seq, SolverFeature parent, String meshTag);

    void removeMCases(SolverSequence seq, SolverFeature parent, String meshTag);

    /**
     * Receives the shared run state as an array, while getSolutionXmesh gets a single collector.
     */
    void clear(ISolverPropCollector[] solState);

    /**
     * Takes the input extended mesh, the sequence's Solution, a component entity and the run
     * state.
     */
    void getSolutionXmesh(SolverSequence seq, SolverFeature parent, XMeshNative inputX, Solution seqSol,
                          ModelEntity cmp, ISolverPropCollector solState);

    void genSavePoint(SolverSequence seq, SolverFeature parent, ModelEntity cmp);

    boolean hasSelection();

    void registerPlotWhileSolvingRenderer(SolverSequence seq, SolverFeature parent);

    void registerPlotWhileSolvingCallback(SolverSequence seq, SolverFeature parent);

    String[] getAllowedSubOperations();

    void reInitializeThis();

    void postLoadInitializeThis();

    boolean isSingleton();

    String getDefaultName(SolverFeature parent);

    /**
     * Per-parameter data queries. The getters below return arrays named for sparse-matrix values,
     * columns and rows or for vectors. The Imag variants return a second value array, and each
     * Block variant adds a row-block and a column-block index.
     */
    boolean isReal(String param);

    int getM(String param);

    int getN(String param);

    int getNnz(String param);

    double[] getSparseMatrixVal(String param);

    int[] getSparseMatrixCol(String param);

    int[] getSparseMatrixRow(String param);

    double[] getVector(String param);

    double[] getSparseMatrixValImag(String param);

    double[] getVectorImag(String param);

    double[] getSparseMatrixValBlock(String param, int rowblock, int colblock);

    int[] getSparseMatrixColBlock(String param, int rowblock, int colblock);

    int[] getSparseMatrixRowBlock(String param, int rowblock, int colblock);

    double[] getVectorBlock(String param, int rowblock, int colblock);

    double[] getSparseMatrixValImagBlock(String param, int rowblock, int colblock);

    double[] getVectorImagBlock(String param, int rowblock, int colblock);

    boolean addResMcase(SolverSequence seq, SolverFeature parent);

    void mCaseHandle(SolverSequence seq, SolverFeature parent, String meshTag, boolean rebuild);

    /**
     * Three setters for continuing a run: one takes a time list, one a solution type string, and
     * one a time list with a string list.
     */
    void setContinueTList(double[] tlist);

    void setContinueFromSolution(String type);

    void setContinueParams(double[] tlist, String[] plist);

    FlStringList getComp(PropFeature op);
}
