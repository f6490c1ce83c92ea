/*
 * On each solver progress report, this code turns the reported solution number into an index
 * across the stored solutions of the enclosing solver sequence. It then refreshes the solver's own
 * plot group, appends a row of probe values to probe tables that have matching numerical features,
 * and redraws the 1D plot groups in the windows those probes feed. updateProbesAndPlots does all
 * of this in order and calls applySolutionNumber to point each affected feature at the current
 * solution. Rendering goes through a PlotRenderService looked up from ServiceManager and is
 * skipped when no such service is registered.
 */
package com.zentaria.solver.solution;

import com.zentaria.clientserver.util.ServiceManager;
import com.zentaria.core.probe.ProbeOperation;
import com.zentaria.core.probe.ProbeUtil;
import com.zentaria.core.solution.SolutionSeriesSetup;
import com.zentaria.core.solution.SolutionSetup;
import com.zentaria.model.automodeling.SolverOperationNames;
import com.zentaria.model.internal.DatasetFeature;
import com.zentaria.model.internal.FEATURE_STATUS;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.NumericalFeature;
import com.zentaria.model.internal.ProbeFeature;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.ResultBaseFeature;
import com.zentaria.model.internal.ResultFeature;
import com.zentaria.model.internal.SOL_ANALYSIS_TYPES;
import com.zentaria.model.internal.SolutionNative;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.TableFeature;
import com.zentaria.model.operations.IPostBaseOperation;
import com.zentaria.nativeutil.PlotRenderService;
import com.zentaria.nativeutil.SolutionUpdateHandler;
import com.zentaria.nativeutil.SolverProgress;
import com.zentaria.nativeutil.data.RenderPostData;
import com.zentaria.solver.SolverAdaptionUtils;
import com.zentaria.util.classes.DoubleList;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.IntList;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.StringSplitter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

public class SolutionProbeUpdater implements SolutionUpdateHandler {
	private SolverFeature solverFeature;
	private String solverTag;

	public SolutionProbeUpdater(SolverFeature solverFeature) {
		this.solverFeature = solverFeature;
		// The tag is derived once here, so getSolverTag returns this cached value.
		this.solverTag = SolverAdaptionUtils.getSolverPath(solverFeature);
	}

	public String getSolverTag() {
		return this.solverTag;
	}

	/**
	 * Returns early when the solver has no "probesel" property or when no plot windows were
	 * collected from the probe tables.
	 */
	public void updateProbesAndPlots(SolverProgress 	solverProgOut) {
		int solnum = solverProgOut.getSolutionNumber();
		EObject e = this.solverFeature.getContainer();

		// Active adaptation features store their results in the referenced solution
		for (Iterator iter = this.solverFeature.feature().iterator(); iter.hasNext();) { PropFeature f = (PropFeature)iter.next();

			// With several active adaptation features, the last one in iteration order decides
			// which reference is used, because e is overwritten each time.
			if ((((f.getOperationID().equals(SolverOperationNames.Names.AUTOREMESH.getPrimaryName())) || (f.getOperationID().equals(SolverOperationNames.Names.TIMEADAPTION.getPrimaryName()))))
					&& (f.isActive())) {
				e = this.solverFeature.feature(f.tag()).getReference("tadapsol");
			}
		}

		// Precondition: a SolverSequence must contain e, directly or further up the chain.
		while (!((e instanceof SolverSequence))) {
			e = e.eContainer();
		}

		SolutionNative solution = ((SolverSequence)e).getSolutionnative();
		int curSolSize = ((SolverSequence)e).getSizeMulti()[0];

		// Offset the solution number by the solutions stored before the current one
		for (int curSolInd = 1; curSolInd < curSolSize; curSolInd++) {
			// Example: curSolSize 3, getSize(1)[1] = 4, getSize(2)[1] = 5, and a reported solution
			// 2 give solnum 2 + 4 + 5 = 11.
			solnum += ((SolverSequence)e).getSize(curSolInd)[1];
		}
		// Runs before the analysis type, parameter names and parameter values are read below.
		solution.updateInfo();


		Model model = this.solverFeature.getModel();
		if ((this.solverFeature.getString("plot").equals("on")) && (this.solverFeature.getReference("plotgroup") != null)) {
			ResultFeature pg = (ResultFeature)this.solverFeature.getReference("plotgroup");
			ProbeUtil.preparePlotGroup(pg, "Plot_x");
			boolean addPlot = false;
			boolean found = false;

			// A child with data "parent" is only noted in found. A child whose dataset belongs to
			// this sequence is marked edited and renumbered. Children set to "none" or to another
			// solution are left unchanged.
			for (Iterator iter = pg.feature().iterator(); iter.hasNext();) { PropFeature pf = (PropFeature)iter.next();
				if (!pf.hasProperty("data")) {
					continue;
				}
				String data = pf.getString("data");
				if (data.equals("parent")) {
					found = true;
					continue;
				}
				if ((data.equals("none")) || (!SolverAdaptionUtils.getSolutionTag((DatasetFeature)pf.getReference("data")).equals(((SolverSequence)e).tag()))) {
					continue;
				}
				((ResultFeature)pf).setStatus(FEATURE_STATUS.EDITED);
				addPlot = true;
				applySolutionNumber((ResultFeature)pf, solnum, solution.getAnalysisType());
			}

			// The group's own dataset matters only when some child inherits it. In that case the
			// group is renumbered and every inheriting child is marked edited.
			if ((found) && (!pg.getString("data").equals("none")) && (SolverAdaptionUtils.getSolutionTag((DatasetFeature)pg.getReference("data")).equals(((SolverSequence)e).tag()))) {
				addPlot = true;
				applySolutionNumber(pg, solnum, solution.getAnalysisType());

				for (Iterator iter = pg.feature().iterator(); iter.hasNext();) { PropFeature pf = (PropFeature)iter.next();
					if ((pf.hasProperty("data")) && (pf.getString("data").equals("parent"))) {
						((ResultFeature)pf).setStatus(FEATURE_STATUS.EDITED);
					}
				}
			}

			// The whole group is rendered at most once per call, and only if something in it was
			// renumbered.
			if (addPlot) {
				RenderPostData[][] rd = pg.getGroupRenderPostData();
				PlotRenderService rs = (PlotRenderService)ServiceManager.INSTANCE.getService(PlotRenderService.class.getName());
				if (rs != null) {
					rs.updatePlot(rd, solverProgOut.getPlotTarget(), pg.tag());
				}
			}

		}

		if (!this.solverFeature.hasProperty("probesel")) {
			return;
		}
		Map pmap = new HashMap();
		ProbeUtil.collectProbeTables(this.solverFeature, pmap, false);
		double[] sols = null;
		FlStringList plots = new FlStringList();
		for (String tag : (Set<String>)pmap.keySet()) {
			TableFeature tb = model.result().table(tag);
			// Adds the type prefix only once, so repeated progress calls do not stack it.
			if (!tb.getString("probetag").startsWith(ProbeOperation.TableType.a.toString())) {
				tb.set("probetag", ProbeOperation.TableType.a.toString() + "_" + tb.getString("probetag"));
			}
			List probes = (List)pmap.get(tag);
			String[] probeTags = new String[probes.size()];
			for (int u = 0; u < probeTags.length; u++) {
				probeTags[u] = ((ProbeFeature)probes.get(u)).tag();
			}
			FlStringList header = new FlStringList();
			// For an empty table the header and the input-column count are built on this call, but
			// setColumnHeaders runs only when a row is actually added.
			boolean hasEmptyTable = tb.getNRows() == 0;
			String[] param = solution.getPName();
			// Without usable parameter names, the single input column counts iterations instead.
			boolean hideParam = (param.length == 0) || ("".equals(param[0]));
			if (hasEmptyTable) {
				tb.setInputType(SOL_ANALYSIS_TYPES.NONE);
				if (!hideParam) {
					for (String pname : param) {
						header.add(pname);
					}
					tb.setNInput(param.length);
				} else {
					header.add(FlLocale.getString("Iteration", true));
					tb.setNInput(1);
				}
			}
			DoubleList firstRow = new DoubleList();
			DoubleList secondRow = new DoubleList();
			boolean hasSecondRow = false;
			if (!hideParam) {
				sols = solution.getTListReal();
				for (int j = 0; j < param.length; j++) {
					// Parameter values are stored flat, param.length values per solution, with
					// solnum counted from 1. Example: 2 parameters and solnum 3 read indices 4 and
					// 5.
					firstRow.add(sols[((solnum - 1) * param.length + j)]);
					secondRow.add(0.0D);
				}
			} else {
				// Without parameters the rows are numbered by iteration
				double[][] rows = tb.getReal();
				if (rows.length == 0) {
					firstRow.add(1.0D);
				} else {
					// The iteration number is the first column of the last row plus one, so an
					// empty table starts at 1.
					firstRow.add(rows[(rows.length - 1)][0] + 1.0D);
				}
				secondRow.add(0.0D);
			}

			// Row indices for matching probes continue after the input columns: with 1 input
			// column, the first match gets 2 and the next gets 3.
			int nRows = tb.getNInput();
			Map probeRows = new HashMap();
			List<PropFeature> list = (List<PropFeature>)(List)model.result().numerical().getActiveList();
			for (Iterator iter = list.iterator(); iter.hasNext();) { PropFeature f = (PropFeature)iter.next();
				NumericalFeature npf = (NumericalFeature)f;

				if((npf.hasProperty("probetag")) && (StringSplitter.contains(probeTags, npf.getString("probetag")))) {
					applySolutionNumber(npf, solnum, solution.getAnalysisType());
					npf.setStatus(FEATURE_STATUS.EDITED);
					// The flag returned here replaces hasSecondRow, which decides below whether a
					// second row is passed to addRow.
					hasSecondRow = ProbeUtil.addProbeValues(header, hasEmptyTable, firstRow, secondRow, hasSecondRow, npf);

					Set rIndex = new HashSet();
					nRows++;
					rIndex.add(Integer.valueOf(nRows));
					// Each probe tag maps to a one-element set. A later feature with the same
					// probe tag overwrites the earlier entry.
					probeRows.put(npf.getString("probetag"), rIndex);
				}
			}

			// A table gets no row and no headers when no active numerical feature matched its
			// probes.
			if (probeRows.size() > 0) {
				if (hasEmptyTable) {
					tb.setColumnHeaders(header.toArray());
				}

				if (hasSecondRow)
					tb.addRow(firstRow.toArray(), secondRow.toArray());
				else {
					tb.addRow(firstRow.toArray());
				}
				for (ProbeFeature probe : (List<ProbeFeature>)pmap.get(tag)) {
					ProbeUtil.collectPlotWindows(probeRows, plots, probe, tag);
				}
			}
		}
		// Duplicate window names are removed, so each window is considered once.
		String[] updatepg = StringSplitter.unique(plots.toArray());
		if (updatepg.length <= 0) {
			return;
		}
		List<PropFeature> list = (List<PropFeature>)(List)model.result().getFeature().getActiveList();
		for (Iterator iter = list.iterator(); iter.hasNext();) { PropFeature f = (PropFeature)iter.next();
			ResultFeature rf = (ResultFeature)f;

			if (!rf.isPlotGroup()) {
				continue;
			}

			// Only 1D plot groups with a probe tag other than "none" are refreshed here.
			if ((rf.getSDim() != 1) || ("none".equals(rf.getString("probetag")))) {
				continue;
			}

			if (!StringSplitter.contains(updatepg, rf.getString("window"))) {
				continue;
			}
			RenderPostData[][] rd = rf.getGroupRenderPostData();
			PlotRenderService rs = (PlotRenderService)ServiceManager.INSTANCE.getService(PlotRenderService.class.getName());
			if (rs != null)
				rs.updatePlot(rd, solverProgOut.getPlotTarget(), rf.tag());
		}
	}

	/**
	 * Numerical features and plots that are not 1D receive a single solution number. 1D plots
	 * receive every solution from 1 up to solnum, so their curves cover the whole history so far.
	 */
	private void applySolutionNumber(ResultBaseFeature feature, int solnum, SOL_ANALYSIS_TYPES type)
	{
		if ((feature instanceof NumericalFeature)) {
			SolutionSeriesSetup.apply(feature, type, false);
			feature.set("solnum", solnum);
		} else {
			IPostBaseOperation o = (IPostBaseOperation)feature.getOperation();
			if (o.getSDim() == 1) {
				// 1D plots show all solutions up to the current one
				SolutionSeriesSetup.apply(feature, type, false);
				IntList l = new IntList();
				// Example: solnum 3 yields [1, 2, 3]. A solnum below 1 leaves the list empty.
				for (int q = 1; q <= solnum; q++) {
					l.add(q);
				}
				feature.set("solnum", l.toArray());
			} else {
				SolutionSetup.apply(feature, type, "");
				feature.set("solnum", solnum);
			}
		}
	}
}
