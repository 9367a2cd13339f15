package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Interface for heuristics involved in extracting a {@link ControlFlowGraph} form an executable statement sequence.
 */
public interface IDataFlowHeuristic {

	/**
	 * Create a control flow graph for a statement sequence.
	 */
	public ControlFlowGraph createControlFlow(List<ShallowEntity> statements, String name, DataFlowContext dataFlowContext)
			throws SolmeRioException;

	/**
	 * Extracts the executable part of a shallow ast. Returns a list for whole unit and one for each method/procedure/etc.
	 */
	public PairList<String, List<ShallowEntity>> extractExecutables(String name, List<ShallowEntity> statements);
	
}
