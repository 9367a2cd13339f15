package com.melnevo.index.dataflow;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A data flow graph that follows the edges of a control flow graph (lambda graphs are not entered). */
public class DataFlowGraph implements IDataFlowGraph {

	/** The control flow graph. */
	private final ControlFlowGraph cfg;

	/** Constructor. */
	public DataFlowGraph(ControlFlowGraph cfg) {
		this.cfg = cfg;
	}

	/** {@inheritDoc} */
	@Override
	public ControlFlowNode getEntry() {
		return cfg.getRoot();
	}

	/** {@inheritDoc} */
	@Override
	public ControlFlowNode getExit() {
		return cfg.getExitNode();
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<ControlFlowNode> getSuccessors(ControlFlowNode node) {
		return node.getSuccessors();
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<ControlFlowNode> getPredecessors(ControlFlowNode node) {
		return node.getPredecessors();
	}
}
