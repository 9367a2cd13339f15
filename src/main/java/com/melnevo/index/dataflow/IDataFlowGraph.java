package com.melnevo.index.dataflow;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** The graph along which a data flow analysis propagates its facts. */
public interface IDataFlowGraph {

	/** Returns the entry node. */
	ControlFlowNode getEntry();

	/** Returns the exit node. */
	ControlFlowNode getExit();

	/** Returns the nodes the facts of the node flow to (in forward direction). */
	UnmodifiableList<ControlFlowNode> getSuccessors(ControlFlowNode node);

	/** Returns the nodes whose facts flow to the node (in forward direction). */
	UnmodifiableList<ControlFlowNode> getPredecessors(ControlFlowNode node);
}
