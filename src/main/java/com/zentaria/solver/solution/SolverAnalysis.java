package com.zentaria.solver.solution;

import com.zentaria.core.analysis.StudyStepSource;
import com.zentaria.core.analysis.StudySource;
import com.zentaria.core.probe.ProbeOperation;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.ModelFactory;
import com.zentaria.model.internal.ProbeFeature;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SavePoint;
import com.zentaria.model.internal.SolutionNative;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.Study;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.XMeshNative;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.MultiphysicsEvent;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.model.util.MultiphysicsException;
import com.zentaria.nativemph.cache.NativeCache;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.nativeutil.properties.StringArrayProp;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverAdaptionUtils;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.events.StudyChangeHandler;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * The compile Equations node in the solver sequence.
 */
public class SolverAnalysis extends SolverSequenceNode {
    
    /** constructor for the compile equations. Creates the library setting below it. */
    public SolverAnalysis(String name) {
        super(name, new AbstractSolverProps[] { StudyStepAttributes.getInstance() });
    }
    
    /** 
     * execute the compile equations step of the multiphysics equation compile step. 
     * {@inheritDoc} 
     */
    @Override
    public void doExecute(final SolverRunState runState) {
        // Clears the results of any earlier run first, so that a failure below cannot leave an old
        // solution or xmesh in place.
        this.solution = null;
        this.xmesh    = null;
        setAnalysisProps(runState);
		SavePoint sp = sequence.getSavePoint();
        XMeshNative spXmesh = null;
		if (sp != null)  
			spXmesh = sp.getXmesh();		
		Solution seqSolution = sequence.getSolution();
		// A single sequence maps one solution onto one xmesh; a multi sequence maps every stored
		// solution through updateSolution.
		if(!sequence.isMulti())
			getSolutionXmesh(sequence, feature, spXmesh, seqSolution, sequence, runState);
		else
			updateSolution(sequence, feature, sp, sequence.getSolutionnative(), sequence, runState);

        // Drops the local references before the cache clear and function update that follow.
        spXmesh     = null;
        seqSolution = null;
        sp        = null;
        
        // The cache is cleared only after the new solution has been built.
        NativeCache.getInstance().clear(0L);
        
        feature.getModel().func().updateBeforeSolve();
        updateProbes(feature.getModel(), sequence.tag());
    }

    /** update the probes to account for a new solver run. */
    public static void updateProbes(Model model, String solTag) {
        for (PropFeature probe : (List<PropFeature>) (List) model.probe().getActiveList()) {
            ProbeFeature pf = (ProbeFeature) probe;
            final ProbeOperation probeOp = (ProbeOperation) pf.getOperation();
            probeOp.updateForSolver(solTag);
        }
    }

    private void updateSolution(SolverSequence sequence, SolverFeature feature, SavePoint sp, SolutionNative solution,
			ModelEntity entity, ISolverPropCollector runState) {
		// Rebuilds the save point first; its xmeshes and meshes are then emptied from the end
		// backwards so that indices stay valid during removal.
		genSavePoint(sequence, feature, entity);
		SavePoint targetSp = ((SolverSequence)entity).getSavePoint();
		for ( int i=targetSp.getXmeshnativeGen().size()-1; i>=0; i--)
			targetSp.getXmeshnativeGen().remove(i);
		for ( int i=targetSp.getMeshes().size()-1; i>=0; i--)
			targetSp.getMeshes().remove(i);
		
		int size = solution.getSolutionGen().size();
		// Each stored solution needs a matching xmesh in the source save point, so a count
		// mismatch stops the update before any work is done.
		if (sp.getXmeshnativeGen().size()!=size) {
				throw new RuntimeException("Solution_cannot_be_updated._Clear_Solution_to_expunge");
		}
		
		for (int i=0; i<size; i++) {
			// Solution i is mapped from the source xmesh stored with it at index i.
			Xmesh sxmesh = sp.getXmesh(i).getXmesh();
			Solution oldSolution = solution.getSolutionGen().get(i);	
			if ( sxmesh != null && sxmesh.isInitialized() && oldSolution != null && oldSolution.isInitialized()) { 
				NativeArgs args = new NativeArgs();
				args.put("init", oldSolution);
				args.put("xmesh", sxmesh);
				if (oldSolution.getDataSize() != 0) {
					// Requests every stored solution by index; for example 3 solutions gives
					// solnum {0,1,2}.
					int[] mSol = new int[oldSolution.getNumSolutions()];
					for (int j = 0; j < mSol.length; j++) {
						mSol[j] = j; // by default: 0,1,2,...,n-1
					}
					// When there are zero solutions "solnum" is left out of the arguments.
					if (mSol.length > 0) {
						args.put("solnum", mSol);
					}
	
					// A file index of -1 means the data is not file backed, so "solfile" is set
					// only when an index exists.
					if (oldSolution.getFileIndex() != -1) {
						args.putString("solfile", "on");
					}
					
				}
				try {
					targetSp.addXmeshNative(sp.getXmeshnativeGen().get(i), sp.getMeshes().get(i));
					targetSp.getXmeshnativeGen().get(i).clearXmesh();
					Xmesh dxmesh = targetSp.getXmesh(i).getXmesh();
				
					SolverAdaptionUtils.setMeshMapping(args, dxmesh, sxmesh, targetSp.getModel());
				
					Solution solutionup = dxmesh.createSolution(args);
					// The first mapped solution creates a new SolutionNative, and every later one
					// is appended to it.
					if ( i==0 ) {
						sequence.setSolutionnative(ModelFactory.eINSTANCE.createSolutionNative());
						sequence.getSolutionnative().setSolution(solutionup);
					} else 
						sequence.getSolutionnative().addSolution(solutionup);
				} catch (Throwable ex) {
					final FlException ex2 = new FlException(ex);
					ex2.prependMessage("Solution_cannot_be_updated._Clear_Solution_to_expunge");
					throw ex2;
				}
			}
		}
	}
    
    /** 
     * Get the solution and the Xmesh needed for the current step.
     * {@inheritDoc} 
     */
    @Override
    public void getSolutionXmesh( SolverSequence  sequence,
                                  SolverFeature   feature , 
		                          XMeshNative     spXmesh , 
		                          Solution        solution, 
		                          ModelEntity     entity  ,
		                          ISolverPropCollector  runstate) {
        genSavePoint(sequence, feature, entity);
        // Without a source xmesh, and an initialized source xmesh and solution, no mapping happens
        // and this.solution stays null.
        if (spXmesh != null) {
		    Xmesh sxmesh = spXmesh.getXmesh();
		    this.solution = null;
		    if ( sxmesh != null && sxmesh.isInitialized() && solution != null && solution.isInitialized()) { 
				NativeArgs args = new NativeArgs();
				args.put("init", solution);
				args.put("xmesh", sxmesh);
				
				// The mesh mapping is applied to this.xmesh, which genSavePoint set just above.
				SolverAdaptionUtils.setMeshMapping(args, this.xmesh, sxmesh, this.feature.getModel());
				
				if (solution.getDataSize() != 0) {
					int[] mSol = new int[solution.getNumSolutions()];
					for (int i = 0; i < mSol.length; i++) {
						mSol[i] = i; // by default: 0,1,2,...,n-1
					}
					if (mSol.length > 0) {
						args.put("solnum", mSol);
					}
	
					if (solution.getFileIndex() != -1) {
						args.putString("solfile", "on");
					}
					
				}
				try {
		    		this.solution = this.xmesh.createSolution(args);
				} catch (Throwable ex) {
					final FlException ex2 = new FlException(ex);
					ex2.prependMessage("Solution_cannot_be_updated._Clear_Solution_to_expunge");
					// Resets this.solution so that a failed mapping leaves no partial solution
					// behind.
					this.solution = null;
					throw ex2;
				}
			}
			sxmesh = null;
        }
    }
    
    /** 
     * generate the savepoint. Called from here as well as an event handler.
     *  (node specific). 
     * {@inheritDoc} 
     */
    @Override
    public void genSavePoint(SolverSequence sequence, SolverFeature mphfeat, final ModelEntity target) {
        Model model = mphfeat.getModel();
        SavePoint sp = null;
        // Only a SolverSequence target is accepted; any other target type throws.
        if (target instanceof SolverSequence) {
            sp = ((SolverSequence)target).getSavePoint();
 
            String saveTag;
            // An existing save point keeps its tag, and otherwise a new unique tag is created.
            if ( sp != null )
            	saveTag =  sp.getTag();
            else
            	saveTag = model.getUniqueSavePointTag();
            String name = getAnalysisName(mphfeat);
            boolean useResMCase;
            try {
                // Mesh cases and plot parameters are registered for the downstream nodes before
                // meshextend runs.
                useResMCase = addResMcase(sequence, mphfeat);
                registerPlotRenderer(sequence, mphfeat);
                mCaseHandle(sequence, mphfeat, name, true);
                boolean splitcomplex = mphfeat.getBoolean("splitcomplex");
                sp = model.meshextend(saveTag, name, useResMCase, (SolverSequence)target, splitcomplex);
            } catch (final MultiphysicsException ex) {
                // A MultiphysicsException is rethrown unchanged; an FlException gets context
                // appended; any other throwable is wrapped.
                throw ex;
            } catch (FlException ex) {
                ex.appendMessage("Error_in_multiphysics_compilation");
                throw ex;
            } catch (Throwable ex) {
                throw new FlException("Error_in_multiphysics_compilation", ex);
            } finally {
                // This runs in finally, so the parameters and mesh cases registered above are
                // removed even when compilation fails.
                unregisterAnalysisParams(sequence, mphfeat);
                mCaseHandle(sequence, mphfeat, name, false);
            }
            //get the xmesh from the new save point
            xmesh = sp.getXmesh().getXmesh();
            int[] dofs = xmesh.getDofs();
            // When a downstream node uses the res mcase, every DOF is marked with state 1.
            if (useResMCase) {
                for (int dof : dofs) {
					xmesh.setDofState(dof, 1);
                }
            }
        } else {
            throw new RuntimeException(
            "Internal error. Unknown target type in SolverAnalysis."); //$NON-NLS-1$
        }
    }
    
    private void setAnalysisProps(SolverRunState runstate) {
        List<String> propNames = new ArrayList<String>();        
        propNames.add("study"); //$NON-NLS-1$
        propNames.add("studystep");        //$NON-NLS-1$
        propNames.add("splitcomplex");        //$NON-NLS-1$        

        final String[] constants = feature.getStringArray("const");
        // An empty "const" is left out of the result; a non-empty one is written with the rest.
        if (constants.length == 0) {
            propNames.add("const");        //$NON-NLS-1$                
        }
        // label the run with the analysis name
        runstate.setLabel(getAnalysisName(feature));

        propSet.toProp(runstate.getPrimaryResult(), propNames);
    }
    
	public String getAnalysisName(SolverFeature mphfeat) {
		EObject studyStep = mphfeat.getReference("studystep");

		String name=null;
        if ( studyStep instanceof StudyFeature ) {
        	final StudyFeature si = (StudyFeature)studyStep;
        	// The name is the first study entry; if "studystep" does not reference a StudyFeature
        	// the result is null.
        	name = si.getStudy().get()[0];
        }    
        return name ;
	}

    public String getDescription() {
        return "Compile_equations"; //$NON-NLS-1$
    }
    /**
     * add the event handlers for the compile equations step: changes of the study 
     * and study step properties, changes of the study list and activation changes 
     * of the study features.
     * {@inheritDoc} 
     */ 
    @Override
    public void addEventHandlers(ModelEventManager emt, SolverSequence sequence,        SolverFeature solver) {                 
        // When the study property changes
        emt.addPropertyEventHandler(solver, PROPERTY_EVENT_TYPES.PROPERTY,
                                    "study",  solver, //$NON-NLS-1$
                                    StudyChangeHandler.getInstance().getEvent().toString(),
                                    false);
        // When the studystep property changes
        emt.addPropertyEventHandler(solver, PROPERTY_EVENT_TYPES.PROPERTY,
                                    "studystep", solver, //$NON-NLS-1$
                                    StudyChangeHandler.getInstance().getEvent().toString(),
                                    false);
        // When the list of studies in the model changes
        emt.addListEventHandler((ModelEntityList)sequence.getModel().study(), LIST_EVENT_TYPES.ANY,
                                solver, StudyChangeHandler.getInstance().getEvent().toString(), 
                                false);
        // The activation handler is added only when a study is referenced, but the step list is
        // refreshed in either case.
        Study study = (Study)solver.getReference("study");
        if ( study != null ) {
	        // when a feature of the study is activated or deactivated  
	        emt.addEntityEventHandler((ModelEntityList)study.getFeature(), 
	        						  ENTITY_EVENT_TYPES.ACTIVE, solver, 
	        						  StudyChangeHandler.getInstance().getEvent().toString(), 
	        						  false);
        }

        // update the list of the study steps. 
		StudyChangeHandler.setStudyEntityList(solver, study);
        StudyChangeHandler.refreshStudyStep(solver);        

    }

    /** Compile the multiphysics at load. 
     * {@inheritDoc} */ 
    @Override
    public void postCreateInit(SolverSequence sequence, SolverFeature solver) {
		Model model = solver.getModel();
        model.getModelEventManager().addMultiphysicsEventHandler(solver);
        String study = solver.getString("study"); //$NON-NLS-1$
        String steps  = solver.getString("studystep"); //$NON-NLS-1$;
        try {
            // The target is given as "study/step" only when both values are present, and otherwise
            // as null.
            if (study != null && steps != null) {
                /* create statement for new compile */
            	model.multiphysics(study + "/" + steps, true); //$NON-NLS-1$
            } else {
                model.multiphysics(null, true);
            }
        } catch (final MultiphysicsException ex) {
            throw ex;
        } catch (FlException ex) {
            ex.appendMessage("Error_in_multiphysics_compilation");
            throw ex;
        } catch (Throwable ex) {
            throw new FlException("Error_in_multiphysics_compilation", ex);
        }

        StudyChangeHandler.refreshStudyStep(solver);
    }
    
	/**
	 * After the multiphysics is compiled, updates the Variables, Stationary,
	 * Time dependent and Eigenvalue nodes that follow this node, up to the
	 * next study step.
	 * @param evt the multiphysics event
	 * @param sequence the sequence enclosing this node
	 * @param solverFeature the solver feature of this node
	 */
	@Override
	public void handleEvent(MultiphysicsEvent evt, SolverSequence sequence, SolverFeature solverFeature) {
		// Only the completed-multiphysics event is handled; all other events are ignored.
		if ( !evt.getEventType().equals(MultiphysicsEvent.EventType.COMPLETEDMULTIPHYSICS)){
			return;
		}
		boolean pastThis = false;
		// The scan starts after this node and stops at the next study step, which is itself
		// included in the scan.
		for ( Iterator<PropFeature> iterator = sequence.feature().iterator();iterator.hasNext();) {
			PropFeature mphfeat = iterator.next();
			if (mphfeat.tag().equals(solverFeature.tag())) {
				pastThis = true;
				continue;
			} else if ( !pastThis )
				continue;
			StudyFeature analysis = evt.getAnalysis();
			if (mphfeat.getOperationID().equals(SolverOperationID.ID.VARS.getPrimaryName())
					&& (analysis == null || analysis.equals(solverFeature.getReference("studystep")))) {
				// The state key is read before the update and saved only if it had not already
				// changed, so the update by itself does not mark the node as changed.
				final boolean stateKeyChanged = mphfeat.isStateKeyChanged();
				SolverVariables vari = (SolverVariables)mphfeat.getOperation();
				vari.createFields(sequence,(SolverFeature)mphfeat, (StudyFeature)solverFeature.getReference("studystep"), false);
				if (!stateKeyChanged)
					mphfeat.saveStateKey();
			}
			if ((mphfeat.getOperationID().equals(SolverOperationID.ID.STAT.getPrimaryName()) ||
				 mphfeat.getOperationID().equals(SolverOperationID.ID.TIME.getPrimaryName())) && 
				 (analysis == null || analysis.equals(solverFeature.getReference("studystep")))) {
				final boolean stateKeyChanged = mphfeat.isStateKeyChanged();
				// The active list is taken before the segregated steps are updated, and the
				// inactive couplings in that list are then switched on.
				List<PropFeature> coupList = ((SolverFeature)mphfeat).feature().getActiveList();
				for ( Iterator<PropFeature> coups = ((SolverFeature)mphfeat).feature().iterator();coups.hasNext();) {
					PropFeature coupMeta = coups.next();
					if ( coupMeta.getOperationID().equals(SolverOperationID.ID.SEG.getPrimaryName())) { 
						final SolverSegCoupled seg = (SolverSegCoupled)coupMeta.getOperation();
						seg.updateSegSteps(sequence, (SolverFeature)coupMeta, evt, (StudyFeature)solverFeature.getReference("studystep"));
					}
				}
				for ( Iterator<PropFeature> coups = coupList.iterator();coups.hasNext();) {
					PropFeature coupMeta = coups.next();
					if ( coupMeta.getOperation() instanceof SolverCoupling && !coupMeta.isActive())
						coupMeta.active(true);
				}
				if (!stateKeyChanged)
					mphfeat.saveStateKey();
			}
			// Unlike the checks above, this eigenvalue check requires a non-null analysis.
			if (mphfeat.getOperationID().equals(SolverOperationID.ID.EIG.getPrimaryName()) &&
				analysis != null && analysis.equals(solverFeature.getReference("studystep"))) { 
				final boolean stateKeyChanged = mphfeat.isStateKeyChanged();
				final SolverEigenvalue seig = (SolverEigenvalue)mphfeat.getOperation(); 
				seig.setEigenInfo(sequence, (SolverFeature)mphfeat, this.getAnalysisName(solverFeature));
				if (!stateKeyChanged)
					mphfeat.saveStateKey();
			}
			// stop at the next study step
			if (mphfeat.getOperationID().equals(SolverOperationID.ID.STUDYSTEP.getPrimaryName()))
				break;
		}
	}
	
	/**
	 * Adds or removes the mesh cases of the nodes that follow this node,
	 * up to and including the next study step.
	 * @param sequence the sequence enclosing the analysis step
	 * @param solverFeature the solver feature of this step
	 * @param name the analysis name
	 * @param add true to add the mesh cases, false to remove them
	 */
	@Override
	public void mCaseHandle(SolverSequence sequence, SolverFeature solverFeature, final String name, final boolean add) {
		boolean pastThis = false;
		for ( Iterator<PropFeature> iter2 = sequence.feature().iterator(); iter2.hasNext();) {
			PropFeature mphfeat = iter2.next();			
			
			if (mphfeat.tag().equals(solverFeature.tag())) {
				pastThis = true;	
				continue;
			} else if ( !pastThis )
				continue;
			
			// add decides whether the mesh cases are added or removed; the next study step node
			// is included in either case.
			if (add)
				((SolverOperation)mphfeat.getOperation()).addMCases(sequence, (SolverFeature)mphfeat, name);
			else
				((SolverOperation)mphfeat.getOperation()).removeMCases(sequence, (SolverFeature)mphfeat, name);

			// stop at the next study step
			if (mphfeat.getOperationID().equals(SolverOperationID.ID.STUDYSTEP.getPrimaryName()))
				break;
		}
	}
	
	/**
	 * check the downstream nodes up to the next study step to see if any of them uses the res mcase
	 * @param sequence the sequence enclosing the solver step
	 * @param solverFeature the solver operation 
	 * @return true if a downstream node uses it, false otherwise
	 */
	@Override
	public boolean addResMcase(SolverSequence sequence, SolverFeature solverFeature) {
		boolean pastThis = false;
		for ( Iterator<PropFeature> iter2 = sequence.feature().iterator(); iter2.hasNext();) {
			PropFeature mphfeat = iter2.next();	
			
			if (mphfeat.tag().equals(solverFeature.tag())) {
				pastThis = true;	
				continue;
			} else if ( !pastThis )
				continue;

			boolean useResMCase = ((SolverOperation)mphfeat.getOperation()).useResMcase(sequence, (SolverFeature)mphfeat);
			if (useResMCase) {
				// Returns at the first downstream node that uses the res mcase.
				return true;
			}
			// stop at the next study step
			if (mphfeat.getOperationID().equals(SolverOperationID.ID.STUDYSTEP.getPrimaryName()))
				break;
		}
		return false;
	}
	
	private void registerPlotRenderer(SolverSequence sequence, SolverFeature solverFeature) {
        boolean pastThis = false;
        for (Iterator iter2 = sequence.feature().iterator(); iter2.hasNext();) {
            PropFeature mphfeat = (PropFeature)iter2.next();
            
            if (mphfeat.tag().equals(solverFeature.tag())) {
                pastThis = true; 
                continue;
            } else if ( !pastThis )
                continue;
            
            // stop at the next study step
            if (mphfeat.getOperationID().equals(
                        SolverOperationID.ID.STUDYSTEP.getPrimaryName()))
                break;
            
            ((SolverOperation)mphfeat.getOperation()).registerModelParameters((SolverFeature)mphfeat);
            
        }
    }
    
    /**
     * Unregister all model parameters defined in the study
     */
    private void unregisterAnalysisParams(SolverSequence sequence, SolverFeature solverFeature) {
        boolean pastThis = false;
        for (Iterator iter2 = sequence.feature().iterator(); iter2.hasNext();) {
            PropFeature mphfeat = (PropFeature) iter2.next();

            if (mphfeat.tag().equals(solverFeature.tag())) {
                pastThis = true;
                continue;
            } else if (!pastThis) {
                continue;
            }

            // Unregister extra model parameters from model
            if (mphfeat.getOperationID()
                    .equals(SolverOperationID.ID.STUDYSTEP.getPrimaryName())) {
                break;
            } else {
                ((SolverOperation) mphfeat.getOperation())
                    .unregisterModelParameters((SolverFeature) mphfeat);
            }
        }
    }
    
    private static class StudyStepAttributes extends AbstractSolverProps {
        private static StudyStepAttributes instance = new StudyStepAttributes();

        private StudyStepAttributes() {
            super("general", "Study_and_step"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        public static StudyStepAttributes getInstance() {
            return instance;
        }

        /** 
         * add the properties for the study/studystep
         * {@inheritDoc} 
         */
        @Override
        public void addProps(PropertyRegistry reg, PropFeature feature) {
            StudySource studySource = new StudySource(feature, feature.getModel().study());
			reg.registerProp(new ReferenceProperty("study", "Use_study", studySource)); //$NON-NLS-1$ //$NON-NLS-2$
            // The step source starts with a null second argument.
            StudyStepSource stepSource = new StudyStepSource(feature,null);
            reg.registerProp(new ReferenceProperty("studystep", "Use_study_step", stepSource)); //$NON-NLS-1$ //$NON-NLS-2$
            reg.registerProp(new BooleanProp("splitcomplex", "Split_complex_variables_in_real_and_imaginary_parts", false)); //$NON-NLS-1$ //$NON-NLS-2$

        }


        @Override
        public void addExtraProps(PropertyRegistry reg, PropFeature feature) {
            reg.registerProp(new BooleanProp("assempara" , "Parallel_assembly", true));
            reg.registerProp(new StringArrayProp("const", "Constant", new String[0]));
        }
        
    }
}
