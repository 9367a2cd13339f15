package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Decides whether a finding of a data flow analysis is a false positive that must not be reported. */
public interface IFalsePositiveFilter {

	/**
	 * Returns whether the finding for the variable at the statement (node) of the graph is to be
	 * filtered. The entities are those of the whole file of the element.
	 */
	boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> entities, TokenElementInfo element) throws SolmeRioException;
}
