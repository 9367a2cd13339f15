package com.melnevo.index.dataflow;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Implementation of {@link IDataFlowGraph} delegating to a {@link ControlFlowGraph} and additionally connecting
 * the graphs of contained lambdas.
 */
public class DataFlowGraphIncludingLambdas implements IDataFlowGraph {

	/** The {@link ControlFlowGraph}. */
	private final ControlFlowGraph cfg;

	/**
	 * A map that for any node returns the accompanying (cross level) successors.
	 * This is necessary because the {@link ControlFlowGraph} itself does not contain any edges between nodes
	 * of different levels/graphs.
	 */
	private ImmutableListMultimap<ControlFlowNode, ControlFlowNode> crossLevelSuccessors;

	/**
	 * A map that for any node returns the accompanying (cross level) predecessors.
	 * This is exactly the inverse of {@link DataFlowGraphIncludingLambdas#crossLevelSuccessors}.
	 */
	private ImmutableListMultimap<ControlFlowNode, ControlFlowNode> crossLevelPredecessors;

	/** Constructor. */
	public DataFlowGraphIncludingLambdas(ControlFlowGraph cfg) {
		this.cfg = cfg;
		ImmutableListMultimap.Builder<ControlFlowNode, ControlFlowNode> crossLevelSuccessorsBuilder = ImmutableListMultimap.builder();
		// Called on the top-level nodes only; lambda nodes, including lambdas nested in lambdas,
		// are reached through the work queue in the helper.
		collectCrossLevelDataflowPredecessors(crossLevelSuccessorsBuilder, cfg.listDepthFirst(), cfg.getExitNode());
		crossLevelSuccessors = crossLevelSuccessorsBuilder.build();
		// Predecessors are the exact inverse of successors, so both directions stay consistent;
		// both maps are immutable once built.
		crossLevelPredecessors = crossLevelSuccessors.inverse();
	}

	/** Collect successor edges between levels i.e. between lambdas and the methods they are defined in. */
	private static void collectCrossLevelDataflowPredecessors(
			ImmutableListMultimap.Builder<ControlFlowNode, ControlFlowNode> builder,
			List<ControlFlowNode> graphNodes,
			ControlFlowNode topLevelExit) {
		// use a Deque of nodes so that we can recursively search for lambdas within lambdas
		Deque<ControlFlowNode> nodesToProcess = new ArrayDeque<>(graphNodes);
		// Guards against queuing the same node twice, so every node's lambdas produce their edges
		// exactly once.
		Set<ControlFlowNode> seenNodes = new HashSet<>();
		while (!nodesToProcess.isEmpty()) {
			ControlFlowNode node = nodesToProcess.pop();
			if (!seenNodes.add(node)) {
				// skip to the next node if we have already seen the current node
				continue;
			}

			for (ControlFlowGraph lambdaCfg : node.getLambdas()) {
				// for lambdas we add an edge between the lambda's exit node and
				// the exit node of the top-level graph
				builder.put(lambdaCfg.getExitNode(), topLevelExit);

				// we also add a successor edge from the node referencing the lambda
				// to the root node of the lambda
				builder.put(node, lambdaCfg.getRoot());

				// Queuing the lambda's nodes is what finds lambdas inside lambdas.
				nodesToProcess.addAll(lambdaCfg.listDepthFirst());
			}
		}
	}

	@Override
	public ControlFlowNode getEntry() {
		return cfg.getRoot();
	}

	@Override
	public ControlFlowNode getExit() {
		return cfg.getExitNode();
	}

	@Override
	public UnmodifiableList<ControlFlowNode> getSuccessors(ControlFlowNode node) {
		return getAdjacentNodes(node, ControlFlowNode::getSuccessors, crossLevelSuccessors);
	}

	@Override
	public UnmodifiableList<ControlFlowNode> getPredecessors(ControlFlowNode node) {
		return getAdjacentNodes(node, ControlFlowNode::getPredecessors, crossLevelPredecessors);
	}

	/**
	 * Returns a list with all adjacent nodes for the given node by the supplied adjacency function and in addition
	 * to the supplied cross-level adjacency mapping.
	 */
	private static UnmodifiableList<ControlFlowNode> getAdjacentNodes(
			ControlFlowNode node,
			Function<ControlFlowNode, List<ControlFlowNode>> adjaceny,
			ListMultimap<ControlFlowNode, ControlFlowNode> crossLevelAdjacency) {
		Collection<ControlFlowNode> adjacentLambdaNodes = crossLevelAdjacency.get(node);
		List<ControlFlowNode> adjacentNodes;
		// Without cross-level edges the list from the node is wrapped directly; a copy is only
		// made when extra nodes are appended, so the node's own list is never changed.
		if (!adjacentLambdaNodes.isEmpty()) {
			adjacentNodes = new ArrayList<>(adjaceny.apply(node));
			adjacentNodes.addAll(adjacentLambdaNodes);
		} else {
			adjacentNodes = adjaceny.apply(node);
		}

		return CollectionUtils.asUnmodifiable(adjacentNodes);
	}
}
