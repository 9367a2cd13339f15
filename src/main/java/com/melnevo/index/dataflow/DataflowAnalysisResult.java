package com.melnevo.index.dataflow;

import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * This class represents the results of an analysis.
 */

public class DataflowAnalysisResult<KeyT, ValueT> {

	/**
	 * Facts are keyed first by node, then by the analysis key.
	 */
	private final ControlFlowGraph controlFlowGraph;
	private final TwoDimHashMap<ControlFlowNode, KeyT, ValueT> facts;

	/** Constructor taking the CFG */
	public DataflowAnalysisResult(ControlFlowGraph controlFlowGraph) {
		this.controlFlowGraph = controlFlowGraph;
		this.facts = new TwoDimHashMap<ControlFlowNode, KeyT, ValueT>();
	}

	/** Constructor taking the CFG and facts */
	public DataflowAnalysisResult(ControlFlowGraph cfg, Map<ControlFlowNode, Map<KeyT, ValueT>> facts) {
		this.controlFlowGraph = cfg;
		// The given facts map is passed to TwoDimHashMap's constructor, so later changes to the
		// result go through that map rather than the caller's.
		this.facts = new TwoDimHashMap<ControlFlowNode, KeyT, ValueT>(facts);
	}

	/** Adds a fact. */
	public void addFact(ControlFlowNode block, KeyT key, ValueT value) {
		facts.putValue(block, key, value);
	}

	/** Gets the control flow graph. */
	public ControlFlowGraph getControlFlowGraph() {
		return controlFlowGraph;
	}

	/** Returns the facts. */
	public TwoDimHashMap<ControlFlowNode, KeyT, ValueT> getFacts() {
		return facts;
	}
}
