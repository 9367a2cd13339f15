package com.melnevo.index.dataflow.taintpropagation;

import java.util.Optional;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Tells control flow graphs that are too large for the generation of method taint graphs. */
public final class CfgComplexityFilter {

	/** The largest number of control flow nodes of a method that is analyzed. */
	private static final int MAX_NODES = 5000;

	/** Not instantiable. */
	private CfgComplexityFilter() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the reason why the graph is too complex to analyze, or empty if it can be analyzed. */
	public static Optional<String> getMessageIfTooComplex(ControlFlowGraph cfg) {
		int nodeCount = cfg.listDepthFirst().size();
		if (nodeCount > MAX_NODES) {
			return Optional.of("Method too complex for taint graph generation: " + nodeCount
					+ " control flow nodes (limit " + MAX_NODES + ").");
		}
		return Optional.empty();
	}
}
