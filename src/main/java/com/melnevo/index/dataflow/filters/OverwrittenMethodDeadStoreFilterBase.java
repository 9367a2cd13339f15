package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters findings about parameters of methods that overwrite (or implement) another method: their
 * signature is given, so an unused parameter may be unavoidable.
 */
public abstract class OverwrittenMethodDeadStoreFilterBase implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> entities, TokenElementInfo element) {
		return isParameter(variable, controlFlowGraph) && isOverwrittenMethod(controlFlowGraph);
	}

	/** Returns whether the variable is a parameter (defined by the root node of the graph). */
	private static boolean isParameter(String variable, ControlFlowGraph controlFlowGraph) {
		for (VariableWrite definition : controlFlowGraph.getRoot().getReadWriteInfo().getDefinitions()) {
			if (definition.isDefaultInitialization() && definition.getChangedVariable().equals(variable)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the graph is the graph of a method that overwrites another method. */
	protected abstract boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph);
}
