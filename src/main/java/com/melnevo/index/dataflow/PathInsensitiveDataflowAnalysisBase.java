/*
 * Specialises the fixed point engine to states that map keys to lattice values, where a join takes
 * the least upper bound per key. addToOutState folds each transformation result into a node's
 * stored out state and reports whether it changed, which decides whether the base class propagates
 * further.
 */
package com.melnevo.index.dataflow;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Base class for path-insensitive data flow analyses that calculate facts over keys using a lattice.
 */
public abstract class PathInsensitiveDataflowAnalysisBase<KeyT, ValueT> extends
		DataflowAnalysisBase<Map<KeyT, ValueT>, UnmodifiableMap<KeyT, ValueT>, DataflowAnalysisResult<KeyT, ValueT>> {

	@Override
	protected boolean addToOutState(
			UnmodifiableMap<KeyT, ValueT> transformationResult,
			Map<KeyT, ValueT> outState, ControlFlowNode currentNode) {
		// Example: out state {a: v1} and result {a: v2, b: v3} give {a: lub(v1, v2), b:
		// lub(bottom, v3)}.
		Map<KeyT, ValueT> newOutState = join(
				Arrays.asList(transformationResult, outState),
				currentNode);

		if (newOutState.equals(outState)) {
			// no more information gained from join
			return false;
		}

		// Changed in place because the base class keeps this same object in its outStates map.
		outState.clear();
		outState.putAll(newOutState);
		return true;
	}

	@Override
	protected boolean isFeasible(UnmodifiableMap<KeyT, ValueT> transformationResult) {
		return true;
	}

	@Override
	protected UnmodifiableMap<KeyT, ValueT> getStartingInput(
			ControlFlowGraph cfg) {
		return CollectionUtils.asUnmodifiable(getDefaultState(cfg, getStartNode()));
	}

	@Override
	protected DataflowAnalysisResult<KeyT, ValueT> getResult(ControlFlowGraph cfg, Map<ControlFlowNode, Map<KeyT, ValueT>> outStates) {
		// Backward runs report in states, rebuilt by joining the out states of each node's CFG
		// successors; forward runs report the stored out states as they are.
		if (getDirection() == EDirection.BACKWARD) {
			return new DataflowAnalysisResult<KeyT, ValueT>(cfg, computeInStates(cfg));
		} else {
			return new DataflowAnalysisResult<KeyT, ValueT>(cfg, outStates);
		}
	}

	@Override
	protected UnmodifiableMap<KeyT, ValueT> join(List<Map<KeyT, ValueT>> predecessorStates, ControlFlowNode node) {
		Map<KeyT, ValueT> outState = new HashMap<KeyT, ValueT>();
		for (Map<KeyT, ValueT> inState : predecessorStates) {
			for (Map.Entry<KeyT, ValueT> entry : inState.entrySet()) {
				KeyT variable = entry.getKey();
				ValueT oldValue = outState.get(variable);
				// A key not yet seen starts at bottom; keys found in no input stay absent, and an
				// empty list gives an empty map.
				if (oldValue == null) {
					oldValue = getLattice().getBottom();
				}

				ValueT newValue = getLattice().leastUpperBound(oldValue, entry.getValue());
				outState.put(variable, newValue);
			}
		}
		return CollectionUtils.asUnmodifiable(outState);
	}

	abstract protected ILattice<ValueT> getLattice();
}
