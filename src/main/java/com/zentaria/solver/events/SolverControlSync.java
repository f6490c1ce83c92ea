/*
 * Keeps solver features in step with the study features that control them. The handler reacts to
 * entity, list and property events. Changes on the controlling study feature are copied into the
 * solver feature's control properties. Direct edits on the solver feature switch the nearest
 * enclosing feature that has a "control" property to "user". The static syncing flag is shared by
 * every handler and by syncFromStudy; it makes writes done during a sync skip the events they
 * raise, and every entry point also does nothing while the model is in create-reset. syncFromStudy
 * copies all control properties and then creates, updates, activates or deactivates parametric,
 * adaption, time-adaption and auto-remesh subfeatures.
 */
package com.zentaria.solver.events;

import com.zentaria.core.property.PropertyUtil;
import com.zentaria.model.analysis.ComAnalysisID;
import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.analysis.SolverType;
import com.zentaria.model.analysis.SpecialAnalysisID;
import com.zentaria.model.automodeling.AutoSolverManager;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverFeatureList;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.Study;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.nativeutil.ExpressionUtil;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.solution.SolverTimeAttribute;
import com.zentaria.solver.solution.SolverTimeBase;
import com.zentaria.solver.solution.SolverVariables;
import com.zentaria.util.methods.StringSplitter;

import java.util.Iterator;

public class SolverControlSync extends SolverEventHandler {

	/**
	 * Created at class load and returned by getInstance.
	 */
	private static SolverEventHandler instance = new SolverControlSync();
	/**
	 * Static, so one sync in progress blocks all handlers. It is set before properties are written
	 * so the property events raised by those writes return at once instead of syncing again.
	 */
	private static boolean syncing = false;
	
	/**
	 * Used for any operation that is a SolverTimeBase or SolverTimeAttribute; getControlProps
	 * picks the array by the solver feature's operation.
	 */
	private static final String[] timeBaseProps = new String[] {"tlist", "rtol", "rtolactive", "plot", "plotgroup", "plotfreq", "probesel", "probes", "probefreq"};
	/**
	 * Shared by PARAM and TIMEPARAM features.
	 */
	private static final String[] parametricProps = new String[] {"pname", "plist", "plot", "plotgroup", "probesel", "probes"};
	private static final String[] eigenProps = new String[] {"neigs", "shift", "transform", "transshift"};
	private static final String[] modalProps = new String[] {"tlist", "plist", "analysistype", "pout"};
	/**
	 * STAT and STATATTRIB map here, so a direct edit on them never flips control to user.
	 * Study-side edits reach them only through the useparam and adaption checks.
	 */
	private static final String[] emptyProps = new String[] {};
	/**
	 * copyPropsFromStudy also maps the study's adapgeom onto the solver's geomnum after the
	 * by-name copy.
	 */
	private static final String[] adaptionProps = new String[] {"adapgeom", "geomnum"};
	private static final String[] timeAdaptionProps = new String[] {"timeadapgeom"};
	private static final String[] autoRemeshProps = new String[] {"autoremeshgeom"};
	/**
	 * For VARS features. syncFromStudy also copies notsolnum whenever it copies nott.
	 */
	private static final String[] varsProps = new String[] {"usesol", "notsolmethod", "notstudy", "notsolnum", "notsoluse", "nott"};
	private static final String[] fieldProps = new String[] {"solvefor"};
	
	
	public SolverControlSync() {
		// Registers the handler under the STUDY_SYNCH event kind in the base class.
		super(SolverEvent.STUDY_SYNCH);
	}
	
	public static SolverEventHandler getInstance() {
		return instance;
	}

	@Override
	public void onModelEntityEvent(SolverSequence solver, PropFeature solverFeature, ModelEntityEvent e) {
		// The two type checks are independent, so an object matching both runs both syncs.
		if (e.getObject() instanceof SolverFeature){
			syncControlFromFeature((SolverFeature)solverFeature, (SolverFeature)e.getObject());
		}
		if (e.getObject() instanceof SolverSequence) {
			syncVarsControl((SolverFeature)solverFeature, (SolverSequence)e.getObject());
		}
	}

	@Override
	public void onModelEntityListEvent(SolverSequence solver, PropFeature solverFeature, ModelEntityListEvent e) {
		// Only ADD and REMOVE matter; other list changes are ignored.
		if (LIST_EVENT_TYPES.ADD.equals(e.getEventType()) || LIST_EVENT_TYPES.REMOVE.equals(e.getEventType())){
			if (e.getObject() instanceof SolverFeature){
				syncControlFromFeature((SolverFeature) solverFeature, (SolverFeature) e.getObject());
			}
			if (e.getObject() instanceof SolverSequence) {
				syncVarsControl((SolverFeature)solverFeature, (SolverSequence)e.getObject());
				// On ADD, this handler is subscribed to the new sequence's ATTACHED attribute. A
				// later attach change then arrives in onModelEntityEvent and re-runs
				// syncVarsControl.
				if (LIST_EVENT_TYPES.ADD.equals(e.getEventType()))
					e.getEventManager().addEntityEventHandler(e.getObject(), ENTITY_EVENT_TYPES.ATTRIBUTE,
							SolverSequence.ATTACHED, solverFeature, getEvent().toString(), false);
			}
		}
	}
	
	/**
	 * Adding or removing a parametric subfeature under a stationary feature, or an adaption
	 * subfeature under a stationary or eigenvalue feature, sets the parent to user control. From
	 * then on the study-driven syncs that test for "user" leave it alone. The same rule applies
	 * whether the subfeature was added or removed.
	 */
	private void syncControlFromFeature(SolverFeature feat, SolverFeature eventSourceFeat){
		if (!syncing){
			if (!feat.getModel().isCreateReset()){
				
				try {
					// The flag is reset in finally, so an exception from set does not leave all
					// syncing blocked.
					syncing = true;
					// a parametric feature added to or removed from a stationary feature
					if (SolverOperationID.ID.PARAM.getPrimaryName().equals(eventSourceFeat.getOperation().getID()) && 
							(SolverOperationID.ID.STAT.getPrimaryName().equals(feat.getOperation().getID()) ||
							SolverOperationID.ID.STATATTRIB.getPrimaryName().equals(feat.getOperation().getID()))) {
						feat.set("control", "user");
					}
					if (SolverOperationID.ID.ADAPTION.getPrimaryName().equals(eventSourceFeat.getOperation().getID()) && 
							(SolverOperationID.ID.STAT.getPrimaryName().equals(feat.getOperation().getID()) ||
							SolverOperationID.ID.EIG.getPrimaryName().equals(feat.getOperation().getID())))	{
						feat.set("control", "user");
					}
				} finally {
					syncing = false;
				}
			}
		}
	}
	
	/**
	 * Acts only on a VARS feature that is still study-controlled. Its "control" reference is cast
	 * to StudyFeature. notsol is refreshed when the study has no usesol property or has it "on".
	 */
	private void syncVarsControl(SolverFeature feat, SolverSequence sol) {
		if (!syncing){
			if (!feat.getModel().isCreateReset()){
				
				try {
					syncing = true;
					if (SolverOperationID.ID.VARS.getPrimaryName().equals(feat.getOperation().getID()) && 
							!"user".equals(feat.getString("control"))){
						StudyFeature sf = (StudyFeature)feat.getReference("control");
						if (!sf.hasProperty("usesol") || "on".equals(sf.getString("usesol"))){
							syncNotSol(feat, sf);
						}
					}
				} finally {
					syncing = false;
				}
			}
		}
	}

	/**
	 * Picks the tag for notsol, starting from "zero". If the study's notstudy is not "zero", the
	 * referenced Study's sequences are scanned and the first attached one wins. For example,
	 * sequences sol1 (detached) and sol2 (attached) give "sol2"; if none is attached, "zero"
	 * stays. The value is written only when the model's solution tags contain it, otherwise notsol
	 * keeps its old value.
	 */
	private static void syncNotSol(SolverFeature feat, StudyFeature std) {
		if (std.hasProperty("notstudy") && feat.hasProperty("notsol")){
			String sol = "zero";
			if (!"zero".equals(std.getString("notstudy"))){
				sol = "zero";
				Iterator iterator = ((Study)std.getReference("notstudy")).getSolvers().iterator();
				SolverSequence s;
				while (iterator.hasNext()){
					s = (SolverSequence) iterator.next();
					if (s.isAttached()){
						sol = s.tag();
						break;
					}
				}
			}
			// Guards against writing a tag the model's solution list does not hold.
			String[] sols = feat.getModel().sol().tags();
			if (StringSplitter.contains(sols, sol)){
				feat.set("notsol", sol);
			}
		}
	}
	
	@Override
	public void onPropertyEvent(SolverSequence solver, PropFeature solverFeature, PropertyEvent e) {
		// The caller's feature is cast to SolverFeature; the event may come from a nested entity
		// of it.
		handlePropertyChange((SolverFeature)solverFeature, e);
	}
	
	/**
	 * The SolverTimeBase test comes first, so such operations get timeBaseProps whatever their ID.
	 * SolverTimeAttribute is tested only after all IDs. Unknown operations throw, and the
	 * exception passes through the callers' finally blocks. The returned arrays are the shared
	 * static fields.
	 */
	private static String[] getControlProps(SolverFeature feature){
		String[] res;
		if (feature.getOperation() instanceof SolverTimeBase){
			res =  timeBaseProps;
		} else if (SolverOperationID.ID.PARAM.getPrimaryName().equals(feature.getOperation().getID())){
			res =  parametricProps;
		} else if (SolverOperationID.ID.TIMEPARAM.getPrimaryName().equals(feature.getOperation().getID())){
			res =  parametricProps;
		} else if (SolverOperationID.ID.EIG.getPrimaryName().equals(feature.getOperation().getID())){
			res =  eigenProps;
		} else if (SolverOperationID.ID.MODAL.getPrimaryName().equals(feature.getOperation().getID())){
			res =  modalProps;
		} else if (SolverOperationID.ID.VARS.getPrimaryName().equals(feature.getOperation().getID())){
			res =  varsProps;
		} else if (SolverOperationID.ID.FIELD.getPrimaryName().equals(feature.getOperation().getID())){
			res =  fieldProps;
		} else if (SolverOperationID.ID.CONTROLFIELD.getPrimaryName().equals(feature.getOperation().getID())){
			res =  fieldProps;
		} else if (SolverOperationID.ID.STATE.getPrimaryName().equals(feature.getOperation().getID())){
			res =  fieldProps;
		} else if (SolverOperationID.ID.CONTROLSTATE.getPrimaryName().equals(feature.getOperation().getID())){
			res =  fieldProps;		
		} else if (SolverOperationID.ID.STAT.getPrimaryName().equals(feature.getOperation().getID())){
			res =  emptyProps;
		} else if (SolverOperationID.ID.STATATTRIB.getPrimaryName().equals(feature.getOperation().getID())){
			res =  emptyProps;
		} else if (SolverOperationID.ID.TIMEADAPTION.getPrimaryName().equals(feature.getOperation().getID())){
			res =  timeAdaptionProps;
		} else if (SolverOperationID.ID.ADAPTION.getPrimaryName().equals(feature.getOperation().getID())){
			res =  adaptionProps;
		} else if (SolverOperationID.ID.AUTOREMESH.getPrimaryName().equals(feature.getOperation().getID())){
			res =  autoRemeshProps;
		} else if (feature.getOperation() instanceof SolverTimeAttribute) {
			res =  timeBaseProps;
		} else {
			throw new RuntimeException("Unknown study control type.");
		}
		return res;
	}
	
	/**
	 * The event's nearest enclosing PropFeature (prop) decides the direction. If prop is not feat,
	 * the change is treated as coming from the controlling study and is pushed into feat. If prop
	 * is feat, the user edited the solver feature, and that may switch control to "user".
	 */
	private void handlePropertyChange(SolverFeature feat, PropertyEvent e) {
		if (!syncing){
			SolverFeature sfeat = feat;
			if (!sfeat.getModel().isCreateReset()){
				
				try {
					syncing = true;
					
					// find the top-level solver feature
					for (com.zentaria.model.internal.PrimitiveModelEntity parent = sfeat; ; parent = parent.getContainer().getContainer()) {
						if (parent.getContainer() == null || !(parent.getContainer().getContainer() instanceof SolverFeature)) {
							sfeat = (SolverFeature) parent;
							break;
						}
					}
					
					// Records whether the state key was already changed. The finally block calls
					// saveStateKey only if it was not, and it runs even when the sync throws.
					boolean stateKeyBefore = sfeat.isStateKeyChanged();
					try {
						PrimitiveModelEntity p;
						// Empty-bodied loop that climbs from the event's object to the nearest
						// PropFeature, or to null.
						for (p = e.getObject(); p != null && !(p instanceof PropFeature); p = p.getContainer()) ;
						
						String propName = e.getPropName();
						PropFeature prop = (PropFeature) p;
						if (feat != prop) {
							// Only properties in feat's control list are copied from the study.
							// The special cases below handle names whose value cannot simply be
							// copied.
							if (StringSplitter.contains(getControlProps(feat), propName)){
								// The probes come from feat's control reference, not from the
								// event. They are set only if every one is an allowed value of
								// feat's probes property. For example, study probes {p1,p3} with
								// allowed {p1,p2} leave feat unchanged.
								if ("probes".equals(propName) && !"user".equals(feat.getString("control"))){
									PropFeature stdFeat = (PropFeature)feat.getReference("control");
									String[] probes = stdFeat.getStringArray("probes");
									String[] ps = feat.getOperation().getPropSet().getFromAllProperty("probes").getCheck().getAllowedValues();
									if (probes != null && StringSplitter.containsAll(ps, probes)){
										feat.set("probes", probes);
									}
								} else if ("plotgroup".equals(propName) && !"user".equals(feat.getString("control"))){
									PropFeature stdFeat = (PropFeature)feat.getReference("control");
									String plotgroup = stdFeat.getString("plotgroup");
									if (plotgroup != null && StringSplitter.contains(feat.getOperation().getPropSet()
											.getFromAllProperty("plotgroup").getCheck().getAllowedValues(), plotgroup)){
										copyEventProperty(feat, e);
									}
								} else if ("rtol".equals(propName)) {
									// rtol follows the study only while the study's rtolactive is
									// "on".
									if ("on".equals(((StudyFeature)prop).getString("rtolactive"))){
										copyEventProperty(feat,e);
									}
								} else if ("rtolactive".equals(propName)) {
									// Switching rtolactive on pushes the study's current rtol into
									// feat. rtolactive itself is not copied in this branch, and
									// switching it off changes nothing.
									if ("on".equals(e.getNewValue())){
										feat.set("rtol", ((StudyFeature)prop).getDouble("rtol"));
									}
								} else if ("transform".equals(propName) || "shift".equals(propName)) {
									applyTransformShift(feat, e, (StudyFeature) prop, propName);
								} else if (AutoSolverManager.isFrequencyAndContinuation(propName,feat,prop) ){
									AutoSolverManager.mergeFrequencyAndContinuation(feat, prop);
								} else {
									// For VARS, nothing is copied when the study has usesol "off".
									// notsol is recomputed first, and notstudy itself is not
									// copied because syncNotSol already turned it into notsol.
									if (SolverOperationID.ID.VARS.getPrimaryName().equals(feat.getOperation().getID())){
										StudyFeature sf = (StudyFeature)prop;
										if (!sf.hasProperty("usesol") || "on".equals(sf.getString("usesol"))){
											syncNotSol(feat, sf);
											if (!"notstudy".equals(propName)){ 
												copyEventProperty(feat,e);
											}
										} 
									} else {
										copyEventProperty(feat,e);
									}
								}
							} else if (AutoSolverManager.isFrequencyAndContinuation(propName, feat, prop)){
								AutoSolverManager.mergeFrequencyAndContinuation(feat, prop);
							}
							// These checks run whether or not the property was in the control
							// list. Each rebuilds or toggles a subfeature from the study's
							// analysis ID and solver type.
							if ("useparam".equals(propName) && (SolverOperationID.ID.STAT.getPrimaryName().equals(feat.getOperation().getID()) ||
									SolverOperationID.ID.STATATTRIB.getPrimaryName().equals(feat.getOperation().getID()))){
								syncParametric(feat, ((StudyFeature)prop).getOperation().getID(), ((IAnalysisOperation)((StudyFeature)prop).getOperation()).getSolverType());
							}
							if (("adaption".equals(propName) || "adapgeom".equals(propName)) && 
									(SolverOperationID.ID.STAT.getPrimaryName().equals(feat.getOperation().getID()) ||
											SolverOperationID.ID.EIG.getPrimaryName().equals(feat.getOperation().getID()))
								){
								syncAdaption(feat, ((StudyFeature)prop).getOperation().getID(), ((IAnalysisOperation)((StudyFeature)prop).getOperation()).getSolverType());
							}
							if ("timeadaption".equals(propName) && 
									(SolverOperationID.ID.TIME.getPrimaryName().equals(feat.getOperation().getID()) ||
											SolverOperationID.ID.TIMEDISC.getPrimaryName().equals(feat.getOperation().getID()))
									){
								syncTimeAdaption(feat, ((StudyFeature)prop).getOperation().getID(), ((IAnalysisOperation)((StudyFeature)prop).getOperation()).getSolverType());
							}
							if ("autoremesh".equals(propName) && 
									SolverOperationID.ID.TIME.getPrimaryName().equals(feat.getOperation().getID())){
								syncAutoRemesh(feat, ((StudyFeature)prop).getOperation().getID(), ((IAnalysisOperation)((StudyFeature)prop).getOperation()).getSolverType());
							}
							if ("activate".equals(propName) && 
									SolverOperationID.ID.VARS.getPrimaryName().equals(feat.getOperation().getID()) && 
									!"user".equals(feat.getString("control"))){
								// Toggling activate on the study rebuilds the VARS fields from the
								// feature's control study.
								createFieldsFromStudy(feat, (StudyFeature)feat.getReference("control"));
							}
						} else {
							String[] props = getControlProps(feat);
							// Only edits to control properties can turn the feature into a
							// user-controlled one.
							boolean setUserControlProp = StringSplitter.contains(props, propName);
							if (setUserControlProp){
								// Probes equal to the study's as sets, tested with containsAll
								// both ways, do not count as a user change. For example, study
								// {p1,p2} and feat {p2,p1} leave control unchanged.
								if ("probes".equals(propName) && !"user".equals(feat.getString("control"))){
									PropFeature stdFeat = (PropFeature)feat.getReference("control");
									String[] probes = stdFeat.getStringArray("probes");
									String[] featProbes = feat.getStringArray("probes");
									if (probes != null && featProbes != null){
										if (StringSplitter.containsAll(probes, featProbes) && StringSplitter.containsAll(featProbes, probes)){
											setUserControlProp = false;
										}
									}
								}
								if ("plotgroup".equals(propName) && !"user".equals(feat.getString("control"))){
									PropFeature stdFeat = (PropFeature)feat.getReference("control");
									String plotgroup = stdFeat.getString("plotgroup");
									String featPlotgroup = feat.getString("plotgroup");
									// A null study plotgroup leaves setUserControlProp true, so
									// the edit counts as a user change.
									if (plotgroup != null){
										if (plotgroup.equals(featPlotgroup)){
											setUserControlProp = false;
										}
									}
								}
								if (setUserControlProp){
									// set the control on the nearest enclosing feature that has one
									com.zentaria.model.internal.PrimitiveModelEntity p2 = feat;
									// Each step skips the list container and lands on the
									// enclosing feature, which is cast to SolverFeature for the
									// hasProperty test. The first one owning a "control" property
									// is switched to "user".
									while (p2 != null && !((SolverFeature)p2).hasProperty("control")){
										p2 = p2.getContainer();
										if (p2 != null){ // skip properties and features
											p2 = p2.getContainer();
										}
									}
									if (p2 != null && p2 instanceof SolverFeature){
										SolverFeature f2 = (SolverFeature)p2;
										f2.set("control", "user");
									}
								}
							}
						}
					} finally {
						if (!stateKeyBefore) {
							sfeat.saveStateKey();
						}
					}
				} finally {
					// Always cleared, so later events are handled again even after an exception.
					syncing = false;
				}
			}
		}
	}
	
	/**
	 * Mirrors the transform and shift branches of syncFromStudy for a single event. If the study's
	 * transform value is valid for the solver, the event value is copied. Otherwise an
	 * "eigenfrequency" study sets the solver shift to the normalized product of -2*pi*i and the
	 * study shift; for a study shift of 100 that is the expression "-2*pi*i*100" before
	 * normalization.
	 */
	private void applyTransformShift(SolverFeature feat, PropertyEvent e, StudyFeature std, String propName) {
		if ("transform".equals(propName)) {
			if (feat.getOperation().getPropSet().getFromAllProperty("transform").getCheck().isValid(std.getString("transform"))){
				copyEventProperty(feat,e);
			} else {
				if ("eigenfrequency".equals(std.getString("transform")) && std.hasProperty("shift")){
					feat.set("shift", ExpressionUtil.normalize("-2*pi*i*" + std.getString("shift")));
				}
			}
		} else if ("shift".equals(propName)) {
			if (std.hasProperty("transform") && feat.getOperation().getPropSet().getFromAllProperty("transform").getCheck().isValid(std.getString("transform"))){
				copyEventProperty(feat,e);
			} else if (std.hasProperty("transform") && "eigenfrequency".equals(std.getString("transform"))){
				feat.set("shift", ExpressionUtil.normalize("-2*pi*i*" + std.getString("shift")));
			} else {
				copyEventProperty(feat,e);
			}
		}
	}

	/**
	 * Walks containers up to the first SolverSequence and passes it with the feature and study to
	 * the VARS operation's createFields. The operation must be a SolverVariables.
	 */
	private static void createFieldsFromStudy(SolverFeature feature, StudyFeature std) {
		com.zentaria.model.internal.PrimitiveModelEntity solFeat;
		// walk up to the enclosing solver sequence
		for (solFeat = feature; !(solFeat instanceof SolverSequence) && solFeat.getContainer() != null; solFeat = solFeat.getContainer()) {
		}
		
		((SolverVariables)feature.getOperation()).createFields((SolverSequence)solFeat, feature, std, true);
	}

	private void copyEventProperty(SolverFeature feature, PropertyEvent e) {
		// Names the feature lacks are ignored. Otherwise the Property is looked up in the
		// operation's full property set and given the event's new value.
		if (feature.hasProperty(e.getPropName())) {
			setPropertyValue(feature, feature.getOperation().getPropSet().getFromAllProperty(e.getPropName()), e.getNewValue());
		}
	}

	private static void setPropertyValue(SolverFeature feat, Property prop, Object value) {
		PropertyUtil.setValue(feat, prop, value);
	}
	
	/*
	 * Copies the study-controlled properties from the study feature to the solver feature
	 * and updates the dependent solver subfeatures.
	 */
	
	public static void syncFromStudy(SolverFeature feat, StudyFeature std){
		// Returns at once while another sync runs, when std is null, or during create-reset. The
		// previous flag value is restored in finally instead of being cleared.
		if (!syncing && std != null){
			SolverFeature sfeat;
			if (!feat.getModel().isCreateReset()){
				// Same two-level climb as in handlePropertyChange, so the state key is saved on
				// the top-level solver feature.
				for (com.zentaria.model.internal.PrimitiveModelEntity parent = feat; ; parent = parent.getContainer().getContainer()) {
					if (parent.getContainer() == null || !(parent.getContainer().getContainer() instanceof SolverFeature)) {
						sfeat = (SolverFeature) parent;
						break;
					}
				}

				boolean stateKeyBefore = sfeat.isStateKeyChanged();
				boolean oldSyncing = syncing;
				try {
					syncing = true;
					IAnalysisOperation analysisOperation = (IAnalysisOperation)std.getOperation();
					// Each control property present on both features is copied. transform, shift,
					// rtol, frequency/continuation and VARS properties get the same special
					// handling as in handlePropertyChange.
					for (String str : getControlProps(feat)) {
						if (feat.hasProperty(str) && std.hasProperty(str)) {
							if ("transform".equals(str)) {
								if (feat.getOperation().getPropSet().getFromAllProperty("transform").getCheck().isValid(std.getString("transform"))){
									PropertyUtil.copyValue(feat, std, str);
								} else {
									if ("eigenfrequency".equals(std.getString("transform")) && std.hasProperty("shift")){
										feat.set("shift", ExpressionUtil.normalize("-2*pi*i*" + std.getString("shift")));
									}
								}
							} else if ("shift".equals(str)) {
								if (std.hasProperty("transform") && feat.getOperation().getPropSet().getFromAllProperty("transform").getCheck().isValid(std.getString("transform"))){
									PropertyUtil.copyValue(feat, std, str);
								} else if (std.hasProperty("transform") && "eigenfrequency".equals(std.getString("transform"))){
									feat.set("shift", ExpressionUtil.normalize("-2*pi*i*" + std.getString("shift")));
								} else {
									PropertyUtil.copyValue(feat, std, str);
								}
							} else if ("rtol".equals(str)){
								if ("on".equals(std.getString("rtolactive"))){
									PropertyUtil.copyValue(feat, std, str);
								}
							} else if (AutoSolverManager.isFrequencyAndContinuation(str, feat, std)){
								AutoSolverManager.mergeFrequencyAndContinuation(feat, std);
								// This return leaves the whole method, skipping the remaining
								// properties and every subfeature sync below. The finally block
								// still restores the flag and state key.
								return;
							} else {
								if (SolverOperationID.ID.VARS.getPrimaryName().equals(feat.getOperation().getID())){
									if (!std.hasProperty("usesol") || "on".equals(std.getString("usesol"))){
										// syncNotSol runs once per copied VARS property; a study
										// with usesol "off" gets no VARS properties copied.
										syncNotSol(feat, std);
										if ("nott".equals(str)){
											PropertyUtil.copyValue(feat, std, str);
											PropertyUtil.copyValue(feat, std, "notsolnum");
										} else {
											PropertyUtil.copyValue(feat, std, str);
										}
									}
								} else {
									PropertyUtil.copyValue(feat, std, str);
								}
							}
						}
					}

					// After the copy, subfeatures are reconciled from the study operation's ID and
					// solver type, chosen by the solver feature's own operation.
					String analysisID = std.getOperation().getID();
					SolverType solverType = analysisOperation.getSolverType();
					if (SolverOperationID.ID.STAT.getPrimaryName().equals(feat.getOperation().getID()) ||
							SolverOperationID.ID.STATATTRIB.getPrimaryName().equals(feat.getOperation().getID())) {
						// Stationary features get parametric sync for a Stationary analysis or any
						// Frequency solver, but adaption only for Stationary.
						if (ComAnalysisID.Stationary.id().equals(analysisID) || SolverType.Frequency.equals(solverType)){
							syncParametric(feat, analysisID, solverType);
						}
						if (ComAnalysisID.Stationary.id().equals(analysisID)){
							syncAdaption(feat, analysisID, solverType);
						}
					}

					if (SolverOperationID.ID.TIME.getPrimaryName().equals(feat.getOperation().getID()) ||
							SolverOperationID.ID.TIMEDISC.getPrimaryName().equals(feat.getOperation().getID())
							){
						// Time adaption applies to TIME or TIMEDISC features when the analysis is
						// Transient or its ID equals the TIMEDISC name.
						if (ComAnalysisID.Transient.id().equals(analysisID) ||
								SolverOperationID.ID.TIMEDISC.getPrimaryName().equals(analysisID)
								){
							syncTimeAdaption(feat, analysisID, solverType);
						}
					}

					if (SolverOperationID.ID.TIME.getPrimaryName().equals(feat.getOperation().getID())){
						if (ComAnalysisID.Transient.id().equals(analysisID)){
							syncAutoRemesh(feat, analysisID, solverType);
						}
					}

					// PARAM and TIMEPARAM features are initialized directly instead of being
					// created.
					if (SolverOperationID.ID.PARAM.getPrimaryName().equals(feat.getOperation().getID()) ||
							SolverOperationID.ID.TIMEPARAM.getPrimaryName().equals(feat.getOperation().getID())
							){
						initParametricFeature(feat, analysisID, solverType);
					}

					if (SolverOperationID.ID.EIG.getPrimaryName().equals(feat.getOperation().getID())){
						// An Eigenvalue study turns transshift on for an EIG feature. Adaption is
						// synced only when the study has an adaption property.
						if (SolverType.Eigenvalue.equals(solverType)){
							String prop = "transshift";
							if (feat.hasProperty(prop)) {
								setPropertyValue(feat, feat.getOperation().getPropSet().getFromAllProperty(prop), true);
							}
						}
						if (SolverType.Eigenvalue.equals(solverType) && std.hasProperty("adaption")){
							syncAdaption(feat, analysisID, solverType);
						}
					}
					if (SolverOperationID.ID.MODAL.getPrimaryName().equals(feat.getOperation().getID())){
						// Frequency-modal studies set analysistype "frequency" and pout "plist";
						// transient-modal studies set only analysistype "transient".
						if (SpecialAnalysisID.Frequencymodal.id().equals(analysisID)){
							String prop = "analysistype";
							if (feat.hasProperty(prop)) {
								setPropertyValue(feat, feat.getOperation().getPropSet().getFromAllProperty(prop), "frequency");
							}
							prop = "pout";
							if (feat.hasProperty(prop)) {
								setPropertyValue(feat, feat.getOperation().getPropSet().getFromAllProperty(prop), "plist");
							}
						}
						if (SpecialAnalysisID.Transientmodal.id().equals(analysisID)){
							String prop = "analysistype";
							if (feat.hasProperty(prop)) {
								setPropertyValue(feat, feat.getOperation().getPropSet().getFromAllProperty(prop), "transient");
							}
						}
					}
					if (SolverOperationID.ID.VARS.getPrimaryName().equals(feat.getOperation().getID()) && 
							!"user".equals(feat.getString("control"))){
						// Fields are rebuilt from the feature's control reference, which may
						// differ from std, while notsol is taken from std.
						StudyFeature sf = (StudyFeature)feat.getReference("control");
						createFieldsFromStudy(feat, sf);
						if (!std.hasProperty("usesol") || "on".equals(std.getString("usesol"))){
							syncNotSol(feat, std);
						}
					}
				} finally {
					if (!stateKeyBefore) {
						sfeat.saveStateKey();
					}
					syncing = oldSyncing;
				}
			}
		}
	}

	/**
	 * Applies only to study-controlled features under a Stationary analysis or an Eigenvalue
	 * solver, reading the control study's adaption flag. When the flag is "on", a missing ADAPTION
	 * subfeature is created and filled; otherwise every existing one is refreshed and the one with
	 * the remembered tag is reactivated. When the flag is not "on", all ADAPTION subfeatures are
	 * deactivated but kept.
	 */
	private static void syncAdaption(SolverFeature feat, String analysisId, SolverType solverType){

		if ((ComAnalysisID.Stationary.id().equals(analysisId) || SolverType.Eigenvalue.equals(solverType)) && !"user".equals(feat.getString("control"))){
			StudyFeature sf = (StudyFeature)feat.getReference("control");
			boolean createFeat = false;
			if (sf.hasProperty("adaption") && "on".equals(sf.getString("adaption"))){
				createFeat = true;
			} 
			Iterator<PropFeature> iterator = feat.feature().iterator();
			boolean adaptionExists = false;
			String tag = null;
			// The tag kept is that of the last ADAPTION subfeature in list order. For example, a1
			// and a2 both present gives "a2", so only a2 is reactivated below while a1 still gets
			// the copied values.
			while (iterator.hasNext()){
				PropFeature sf2 = iterator.next();
				if (SolverOperationID.ID.ADAPTION.getPrimaryName().equals(sf2.getOperation().getID())){
					adaptionExists = true;
					tag = sf2.tag();
				}
			}
			if (createFeat){
				if (!adaptionExists){
					SolverFeature adapt = (SolverFeature)feat.feature().create(SolverOperationID.ID.ADAPTION.getDefaultOpCode(),
							SolverOperationID.ID.ADAPTION.getPrimaryName());
					copyPropsFromStudy(sf, adapt);
				} else {
					iterator = feat.feature().iterator();
					while (iterator.hasNext()){
						PropFeature sf2 = iterator.next();
						if (SolverOperationID.ID.ADAPTION.getPrimaryName().equals(sf2.getOperation().getID())){
							copyPropsFromStudy(sf, (SolverFeature)sf2);
							if (tag.equals(sf2.tag())){
								sf2.active(true);
							}
						}
					}
				}
			} else {
				iterator = feat.feature().iterator();
				while (iterator.hasNext()){
					PropFeature sf2 = iterator.next();
					if (SolverOperationID.ID.ADAPTION.getPrimaryName().equals(sf2.getOperation().getID())){
						sf2.active(false);
					}
				}
			}
		}
	}

	/**
	 * Values go from the study sf into the solver subfeature adapt. The study's
	 * adapgeom maps to the solver's geomnum.
	 */
	private static void copyPropsFromStudy(StudyFeature sf, SolverFeature adapt) {
		for (String str : getControlProps(adapt)){
			if (adapt.hasProperty(str) && sf.hasProperty(str)) {
				PropertyUtil.copyValue(adapt, sf, str);
			}
		}
		// Runs after the by-name loop, so the study's adapgeom overrides any geomnum copied by
		// name.
		if (adapt.hasProperty("geomnum") && sf.hasProperty("adapgeom")){
			adapt.set("geomnum", sf.getString("adapgeom"));
		}

	}
	/**
	 * Same create, refresh or deactivate pattern as syncAdaption, for TIMEADAPTION subfeatures
	 * driven by the study's timeadaption flag. It applies under a Transient analysis or the
	 * TIMEDISC ID, with no geomnum mapping.
	 */
	private static void syncTimeAdaption(SolverFeature feat, String analysisId, SolverType solverType){
		if ((ComAnalysisID.Transient.id().equals(analysisId) || SolverOperationID.ID.TIMEDISC.getPrimaryName().equals(analysisId)
				) && !"user".equals(feat.getString("control"))){
			StudyFeature sf = (StudyFeature)feat.getReference("control");
			boolean createFeat = false;
			if (sf.hasProperty("timeadaption") && "on".equals(sf.getString("timeadaption"))){
				createFeat = true;
			}
			Iterator<PropFeature> iterator = feat.feature().iterator();
			boolean adaptionExists = false;
			String tag = null;
			while (iterator.hasNext()){
				PropFeature sf2 = iterator.next();
				if (SolverOperationID.ID.TIMEADAPTION.getPrimaryName().equals(sf2.getOperation().getID())){
					adaptionExists = true;
					tag = sf2.tag();
				}
			}
			if (createFeat){
				if (!adaptionExists){
					SolverFeature adapt = (SolverFeature)feat.feature().create(SolverOperationID.ID.TIMEADAPTION.getDefaultOpCode(),
							SolverOperationID.ID.TIMEADAPTION.getPrimaryName());
					for (String str : getControlProps(adapt)){
						if (adapt.hasProperty(str) && sf.hasProperty(str)) {
							PropertyUtil.copyValue(adapt, sf, str);
						}
					}
				} else {
					iterator = feat.feature().iterator();
					while (iterator.hasNext()){
						PropFeature sf2 = iterator.next();
						if (SolverOperationID.ID.TIMEADAPTION.getPrimaryName().equals(sf2.getOperation().getID())){
							for (String str : getControlProps((SolverFeature)sf2)){
								if (sf2.hasProperty(str) && sf.hasProperty(str)) {
									PropertyUtil.copyValue(sf2, sf, str);
								}
							}
							if (tag.equals(sf2.tag())){
								sf2.active(true);
							}
						}
					}
				}
			} else {
				iterator = feat.feature().iterator();
				while (iterator.hasNext()){
					PropFeature sf2 = iterator.next();
					if (SolverOperationID.ID.TIMEADAPTION.getPrimaryName().equals(sf2.getOperation().getID())){
						sf2.active(false);
					}
				}
			}
		}
	}

	/**
	 * Same pattern for AUTOREMESH subfeatures, driven by the study's autoremesh flag, and only
	 * under a Transient analysis.
	 */
	private static void syncAutoRemesh(SolverFeature feat, String analysisId, SolverType solverType){
		if (ComAnalysisID.Transient.id().equals(analysisId) && !"user".equals(feat.getString("control"))){

			StudyFeature sf = (StudyFeature)feat.getReference("control");

			boolean createFeat = false;
			if (sf.hasProperty("autoremesh") && "on".equals(sf.getString("autoremesh"))){
				createFeat = true;
			}
			Iterator<PropFeature> iterator = feat.feature().iterator();
			boolean autoRemeshExists = false;
			String tag = null;
			while (iterator.hasNext()){
				PropFeature sf2 = iterator.next();
				if (SolverOperationID.ID.AUTOREMESH.getPrimaryName().equals(sf2.getOperation().getID())){
					autoRemeshExists = true;
					tag = sf2.tag();
				}
			}
			if (createFeat){
				if (!autoRemeshExists){
					SolverFeature autoRemesh = (SolverFeature)feat.feature().create(SolverOperationID.ID.AUTOREMESH.getDefaultOpCode(),
							SolverOperationID.ID.AUTOREMESH.getPrimaryName());
					for (String str : getControlProps(autoRemesh)){
						if (autoRemesh.hasProperty(str) && sf.hasProperty(str)) {
							PropertyUtil.copyValue(autoRemesh, sf, str);
						}
					}
				} else {
					iterator = feat.feature().iterator();
					while (iterator.hasNext()){
						PropFeature sf2 = iterator.next();
						if (SolverOperationID.ID.AUTOREMESH.getPrimaryName().equals(sf2.getOperation().getID())){
							for (String str : getControlProps((SolverFeature)sf2)){
								if (sf2.hasProperty(str) && sf.hasProperty(str)) {
									PropertyUtil.copyValue(sf2, sf, str);
								}
							}
							if (tag.equals(sf2.tag())){
								sf2.active(true);
							}
						}
					}
				}
			} else {
				iterator = feat.feature().iterator();
				while (iterator.hasNext()){
					PropFeature sf2 = iterator.next();
					if (SolverOperationID.ID.AUTOREMESH.getPrimaryName().equals(sf2.getOperation().getID())){
						sf2.active(false);
					}
				}
			}
		}
	}

	private static void syncParametric(SolverFeature feat, String analysisId, SolverType solverType) {
		boolean parametricExists = false;
		boolean useParam = false;

		// First finds a PARAM subfeature still controlled by a study whose solver type is not
		// Parametric.
		Iterator<PropFeature> iterator = feat.feature().iterator();
		while (iterator.hasNext()){
			PropFeature sf2 = iterator.next();
			if (SolverOperationID.ID.PARAM.getPrimaryName().equals(sf2.getOperation().getID())) {
				if (!"user".equals(sf2.getString("control")) && !SolverType.Parametric.equals(((IAnalysisOperation)((StudyFeature)sf2.getReference("control")).getOperation()).getSolverType())){
					parametricExists = true;
					break;
				}
			}
		}
		// useParam stays false unless feat is study-controlled under a Stationary analysis
		// (useparam "on") or a Frequency solver, where AutoSolverManager decides.
		if ((ComAnalysisID.Stationary.id().equals(analysisId) || SolverType.Frequency.equals(solverType)) && !"user".equals(feat.getString("control"))){

			StudyFeature sf = (StudyFeature)feat.getReference("control");
			if (ComAnalysisID.Stationary.id().equals(analysisId)){
				useParam = "on".equals(sf.getString("useparam"));
			} else {
				useParam = AutoSolverManager.useParametricForFrequency(sf);
			}
		}
		if (!parametricExists && useParam){
			parametricExists = false;
			iterator = feat.feature().iterator();
			while (iterator.hasNext()){
				PropFeature sf2 = iterator.next();
				// Before creating a subfeature, checks whether one already carries the default
				// PARAM tag. If one does, nothing is created, whatever its operation.
				if (SolverOperationID.ID.PARAM.getDefaultOpCode().equals(sf2.tag())){
					parametricExists = true;
					break;
				}
			}
			if (!parametricExists){
				SolverFeature param = (SolverFeature)feat.feature().create(SolverOperationID.ID.PARAM.getDefaultOpCode(),
						SolverOperationID.ID.PARAM.getPrimaryName());
				parametricExists = true;
				// The new subfeature takes its control properties from its own control reference,
				// not from feat's study.
				if (!"user".equals(param.getString("control"))){
					StudyFeature sf = (StudyFeature)param.getReference("control");
					for (String str : getControlProps(param)){
						if (param.hasProperty(str) && sf.hasProperty(str)) {
							PropertyUtil.copyValue(param, sf, str);
						}
					}
				}
				initParametricFeature(param, analysisId, solverType);
			}
		}
		boolean activated = false;
		// Every study-generated PARAM subfeature is set active to match useParam. For example,
		// useparam "off" deactivates the one created earlier without removing it.
		if ((ComAnalysisID.Stationary.id().equals(analysisId) || SolverType.Frequency.equals(solverType)) && !"user".equals(feat.getString("control"))){
			iterator = feat.feature().iterator();
			while (iterator.hasNext()){
				PropFeature sf2 = iterator.next();
				if (SolverOperationID.ID.PARAM.getPrimaryName().equals(sf2.getOperation().getID()) && !"user".equals(sf2.getString("control")) && 
						!SolverType.Parametric.equals(((IAnalysisOperation)((StudyFeature)sf2.getReference("control")).getOperation()).getSolverType())) {
					sf2.active(useParam);
					activated = true;
				}
			}
		}
		// If nothing was toggled, any PARAM subfeature, or a wanted but unmanaged one, switches
		// feat to user control. This covers a parametric subfeature driven by a Parametric-type
		// study.
		if (!activated){
			iterator = feat.feature().iterator();
			while (iterator.hasNext()){
				PropFeature sf2 = iterator.next();
				if (SolverOperationID.ID.PARAM.getPrimaryName().equals(sf2.getOperation().getID())) {
					parametricExists = true;
					break;
				}
			}
			if (useParam || parametricExists){
				feat.set("control", "user");
			}
		}

	}

	/**
	 * Frequency solvers get pname {"freq"}. For Frequency or Parametric solvers, param is
	 * activated only when no PARAM or TIMEPARAM in its list, param included, is already active;
	 * with no container it is always activated.
	 */
	private static void initParametricFeature(SolverFeature param, String analysisId, SolverType solverType) {
		if (SolverType.Frequency.equals(solverType)) {
			String prop = "pname";
			if (param.hasProperty(prop)) {
				setPropertyValue(param, param.getOperation().getPropSet().getFromAllProperty(prop), new String[] {"freq"});
			}
		}

		boolean parametricAdded = false;
		if (SolverType.Frequency.equals(solverType) || SolverType.Parametric.equals(solverType)) {
			if (param.getContainer() != null) {
				Iterator<PropFeature> iterator2 = ((SolverFeatureList)param.getContainer()).iterator();
				while (iterator2.hasNext()){
					PropFeature sf3 = iterator2.next();
					if ((SolverOperationID.ID.PARAM.getPrimaryName().equals(sf3.getOperation().getID()) ||
							SolverOperationID.ID.TIMEPARAM.getPrimaryName().equals(sf3.getOperation().getID())) && sf3.isActive()){
						parametricAdded = true;
						break;
					}
				}
			}
			if (!parametricAdded){
				param.active(true);
			}
		}

	}

}
