/*
 * Runs a path-sensitive data-flow analysis over a control flow graph, keeping for each node a set
 * of states that each pair variable values with per-variable feasibility values. The overridden
 * hooks of DataflowAnalysisBase start nodes with empty sets, build each successor state with
 * transform, drop infeasible states in addToOutState and union incoming sets in join, so states
 * from different paths are never merged during iteration. Value changes come from subclasses
 * through transformValues, while this class derives feasibility from each node's variable writes.
 * Only getResult collapses each node's set into a single value map using the subclass lattice.
 */
package com.melnevo.index.dataflow;

import com.google.common.collect.ImmutableMap;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Performs a data-flow analysis. Keeps track of different program paths by storing, for each node, a
 * set of presumably incomparable states that can reach that node. This set of states is joined when continuing the
 * data-flow analysis.
 */
public abstract class PathSensitiveDataflowAnalysisBase<ValueT>
        extends DataflowAnalysisBase<Set<PathSensitiveAnalysisState<ValueT>>,
        PathSensitiveAnalysisState<ValueT>,
        DataflowAnalysisResult<String, ValueT>> {


    /**
     * An empty set means no path has reached the node yet.
     */
    @Override
    protected Set<PathSensitiveAnalysisState<ValueT>> getDefaultState(ControlFlowNode node) {
        return new HashSet<>();
    }

    @Override
    protected boolean addToOutState(PathSensitiveAnalysisState<ValueT> transformationResult,
                                    Set<PathSensitiveAnalysisState<ValueT>> outputState, ControlFlowNode node) {
        // The && short-circuits, so infeasible states are never stored; the result is true only
        // when a feasible state was not already present, so a duplicate state reports no change.
        return isFeasible(transformationResult) && outputState.add(transformationResult);
    }

    @Override
    protected PathSensitiveAnalysisState<ValueT> getStartingInput(ControlFlowGraph cfg) {
        // Every defined variable starts at lattice bottom with UNKNOWN feasibility, and the maps
        // are copied into immutable maps before building the state.
        Map<String, ValueT> valueState = new HashMap<>();
        Map<String, PathFeasibilityLattice.EFeasibility> feasibilityState = new HashMap<>();
        for (String variable : cfg.getDefinedVariables()) {
            valueState.put(variable, getLattice().getBottom());
            feasibilityState.put(variable, PathFeasibilityLattice.EFeasibility.UNKNOWN);
        }
        return new PathSensitiveAnalysisState<>(ImmutableMap.copyOf(valueState), ImmutableMap.copyOf(feasibilityState));
    }

    @Override
    protected boolean isFeasible(PathSensitiveAnalysisState<ValueT> transformationResult) {
        // One variable holding INFEASIBLE_VALUE is enough to make the whole state infeasible.
        return !transformationResult.feasibilityState.values()
                .contains(PathFeasibilityLattice.EFeasibility.INFEASIBLE_VALUE);
    }

    @Override
    protected Set<PathSensitiveAnalysisState<ValueT>> join(List<Set<PathSensitiveAnalysisState<ValueT>>> states,
                                                           ControlFlowNode node) {
        // Sets are unioned instead of joined through the lattice, which keeps states from separate
        // paths distinct; a node's set can therefore grow with every distinct incoming state.
        return CollectionUtils.unionSetAll(states);
    }

    @Override
    protected PathSensitiveAnalysisState<ValueT> transform(ControlFlowNode block,
                                                           PathSensitiveAnalysisState<ValueT> input)
            throws SolmeRioException {
        // Feasibility changes are computed from the input state, independently of the values
        // produced by transformValues.
        ImmutableMap<String, PathFeasibilityLattice.EFeasibility> previousState = input.feasibilityState;
        Map<String, PathFeasibilityLattice.EFeasibility> changedFeasibilityValues =
                determineChangedFeasibilityValues(block, previousState);
        ImmutableMap<String, ValueT> values = transformValues(block, input);
        // With no changed feasibility values, the previous immutable map is reused as is.
        if (changedFeasibilityValues.isEmpty()) {
            return new PathSensitiveAnalysisState<>(values, previousState);
        }

        ImmutableMap.Builder<String, PathFeasibilityLattice.EFeasibility> mapBuilder =
                ImmutableMap.builderWithExpectedSize(previousState.size());
        mapBuilder.putAll(previousState);
        // Changed entries are added after the previous ones, and buildKeepingLast lets them win:
        // previous {x: UNKNOWN} with changed {x: NULL} builds {x: NULL}, where a plain build would
        // reject the duplicate key.
        mapBuilder.putAll(changedFeasibilityValues);

        return new PathSensitiveAnalysisState<>(values, mapBuilder.buildKeepingLast());
    }

    /**
     * Subclasses compute the node's new value map from the input state.
     */
    protected abstract ImmutableMap<String, ValueT> transformValues(ControlFlowNode block,
                                                                    PathSensitiveAnalysisState<ValueT> input)
            throws SolmeRioException;

    /**
     * Determines the feasibility values changed by the variable writes of the given node.
     */
    private static Map<String, PathFeasibilityLattice.EFeasibility> determineChangedFeasibilityValues(
            ControlFlowNode block, Map<String, PathFeasibilityLattice.EFeasibility> previousState) {
        // Writes are handled in order, and later VARIABLE writes consult this map, so for a = null
        // followed by b = a in one node, b gets NULL rather than a's old feasibility.
        Map<String, PathFeasibilityLattice.EFeasibility> changedFeasibilityValues = new HashMap<>();
        for (VariableWrite assignment : block.getReadWriteInfo().getAllWrites()) {
            PathFeasibilityLattice.EFeasibility newFeasibility =
                    determineNewFeasibility(assignment, previousState, changedFeasibilityValues);

            PathFeasibilityLattice.EFeasibility oldFeasibility =
                    getFeasibility(previousState, assignment.getChangedVariable());
            // For assume nodes the new feasibility is combined with the old one through the
            // lattice's least upper bound instead of replacing it.
            if (block.isAssumeNode()) {
                newFeasibility = PathFeasibilityLattice.INSTANCE.leastUpperBound(newFeasibility, oldFeasibility);
            }
            // Only real differences are recorded, so a node whose writes keep every feasibility
            // returns an empty map.
            if (newFeasibility != oldFeasibility) {
                changedFeasibilityValues.put(assignment.getChangedVariable(), newFeasibility);
            }
        }
        return changedFeasibilityValues;
    }

    private static PathFeasibilityLattice.EFeasibility determineNewFeasibility(VariableWrite assignment,
                                                                               Map<String,
                                                                                       PathFeasibilityLattice.EFeasibility> previousState,
                                                                               Map<String,
                                                                                       PathFeasibilityLattice.EFeasibility> changedFeasibilityStates) {
        // A NULL write yields NULL, EMPTY and VALUE yield NON_NULL, OTHER yields UNKNOWN, and
        // VARIABLE copies the source variable's feasibility, preferring a value already changed
        // earlier in the same node.
        PathFeasibilityLattice.EFeasibility feasibility = switch (assignment.getType()) {
            case NULL -> PathFeasibilityLattice.EFeasibility.NULL;
            case EMPTY, VALUE -> PathFeasibilityLattice.EFeasibility.NON_NULL;
            case OTHER -> PathFeasibilityLattice.EFeasibility.UNKNOWN;
            case VARIABLE ->
                    changedFeasibilityStates.containsKey(assignment.getValueVariable()) ?
                            changedFeasibilityStates.get(assignment.getValueVariable()) :
                            getFeasibility(previousState, assignment.getValueVariable());
        };
        return feasibility;
    }

    private static PathFeasibilityLattice.EFeasibility getFeasibility(
            Map<String, PathFeasibilityLattice.EFeasibility> state, String variable) {
        // A variable missing from the map is treated as UNKNOWN.
        return state.getOrDefault(variable, PathFeasibilityLattice.EFeasibility.UNKNOWN);
    }

    @Override
    protected DataflowAnalysisResult<String, ValueT> getResult(ControlFlowGraph cfg,
                                                               Map<ControlFlowNode, Set<PathSensitiveAnalysisState<ValueT>>> outStates) {
        Map<ControlFlowNode, Set<PathSensitiveAnalysisState<ValueT>>> states = outStates;
        // Forward analyses report the states computed by computeInStates, while other directions
        // use the out states as given.
        if (getDirection() == EDirection.FORWARD) {
            states = computeInStates();
        }
        Map<ControlFlowNode, Map<String, ValueT>> results = new HashMap<>();
        for (Map.Entry<ControlFlowNode, Set<PathSensitiveAnalysisState<ValueT>>> entry : states.entrySet()) {
            // Each node's set of path states becomes one value map.
            UnmodifiableMap<String, ValueT> mergedState = merge(entry.getValue(), cfg);
            results.put(entry.getKey(), mergedState);
        }
        return new DataflowAnalysisResult<>(cfg, results);
    }

    protected abstract ILattice<ValueT> getLattice();

    private UnmodifiableMap<String, ValueT> merge(Set<PathSensitiveAnalysisState<ValueT>> states,
                                                  ControlFlowGraph cfg) {
        // Each defined variable starts at bottom and is joined with its value in every state,
        // skipping states where it is absent; for values a and b this gives
        // leastUpperBound(leastUpperBound(bottom, a), b), and an empty set leaves every variable
        // at bottom.
        Map<String, ValueT> mergedState = new HashMap<>();
        for (String variable : cfg.getDefinedVariables()) {
            ValueT value = getLattice().getBottom();
            for (PathSensitiveAnalysisState<ValueT> state : states) {
                ValueT valueToMerge = state.getValueState().get(variable);
                if (valueToMerge != null) {
                    value = getLattice().leastUpperBound(value, valueToMerge);
                }
            }
            mergedState.put(variable, value);
        }
        return CollectionUtils.asUnmodifiable(mergedState);
    }
}
