package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/** A data flow analysis that runs on the control flow graph of one executable and reports findings. */
public interface IDataflowAnalysis {

	/**
	 * Analyzes the graph of an executable of the element and returns the findings (by uniform path)
	 * that none of the filters removes.
	 */
	ListMap<String, IndexFinding> analyze(TokenElementInfo element, ControlFlowGraph cfg,
			List<IFalsePositiveFilter> filters, ISolmeRioLogger logger, List<ShallowEntity> entities)
			throws SolmeRioException;
}
