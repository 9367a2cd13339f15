package org.solmerio.engine.controlflowgraph;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A node of a {@link ControlFlowGraph}: the tokens of a statement (or of a part of it, such as a
 * loop condition) with the variables it reads and writes, and the edges to the nodes that may run
 * before and after it. Besides statement nodes there are synthetic nodes without tokens (entries and
 * exits of graphs, empty blocks) and assume nodes, which follow a condition node on one of its
 * branches and stand for the condition having the outcome of that branch.
 */
public class ControlFlowNode {

	/** Gives each node an id that is unique in the running program. */
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	/** Walks from a node to its successors. */
	public static final Function<ControlFlowNode, List<ControlFlowNode>> WALKER = ControlFlowNode::getSuccessors;

	/** Walks from a node to the roots of the control flow graphs of the lambdas attached to it. */
	public static final Function<ControlFlowNode, List<ControlFlowNode>> LAMBDA_WALKER = node -> CollectionUtils
			.map(node.getLambdas(), ControlFlowGraph::getRoot);

	/** The id of this node. */
	private final int id = NEXT_ID.incrementAndGet();

	/** The tokens of this node. */
	private final List<IToken> tokens;

	/** The variables read and written by this node. */
	private final VariableReadWriteInfo readWriteInfo;

	/** Whether this node was added for the structure of the graph only and stands for no code. */
	private final boolean synthetic;

	/** Whether the node is a branch condition, whose first successor is taken if it holds. */
	private boolean condition;

	/** The successors, in the order they were linked. */
	private final List<ControlFlowNode> successors = new ArrayList<>();

	/** The predecessors, in the order they were linked. */
	private final List<ControlFlowNode> predecessors = new ArrayList<>();

	/** Whether this node is the last node of a loop body, followed by the edge back to the loop head. */
	private boolean continuesWithLoopReturnEdge;

	/** The graphs of the lambdas that are created by the code of this node. */
	private final List<ControlFlowGraph> lambdas = new ArrayList<>();

	/** For assume nodes: the condition node they follow, else null. */
	private ControlFlowNode assumedConditionNode;

	/** For assume nodes: the outcome of the condition they stand for. */
	private boolean assumedOutcome;

	/** For assume nodes: the parsed condition, set by the condition heuristic. */
	private Condition assumedCondition;

	/** Creates a synthetic node without tokens. */
	public ControlFlowNode() {
		this(new ArrayList<>(), new VariableReadWriteInfo(), true);
	}

	/** Creates a node for the given tokens. */
	public ControlFlowNode(List<IToken> tokens, VariableReadWriteInfo readWriteInfo) {
		this(tokens, readWriteInfo, false);
	}

	/** Constructor. */
	private ControlFlowNode(List<IToken> tokens, VariableReadWriteInfo readWriteInfo, boolean synthetic) {
		this.tokens = new ArrayList<>(tokens);
		this.readWriteInfo = readWriteInfo;
		this.synthetic = synthetic;
	}

	/**
	 * Creates an assume node that stands for the given condition node having the given outcome. The
	 * node is not linked.
	 */
	public static ControlFlowNode createAssumeNode(ControlFlowNode conditionNode, boolean outcome) {
		ControlFlowNode assumeNode = new ControlFlowNode(new ArrayList<>(), new VariableReadWriteInfo(), false);
		assumeNode.assumedConditionNode = conditionNode;
		assumeNode.assumedOutcome = outcome;
		return assumeNode;
	}

	/** Adds an edge from one node to another (unless it exists already). */
	public static void link(ControlFlowNode from, ControlFlowNode to) {
		if (from.successors.contains(to)) {
			return;
		}
		from.successors.add(to);
		to.predecessors.add(from);
	}

	/** Replaces the edge from one node to another by edges through the given node, keeping the edge orders. */
	public static void insertBetween(ControlFlowNode from, ControlFlowNode inserted, ControlFlowNode to) {
		from.successors.set(from.successors.indexOf(to), inserted);
		to.predecessors.set(to.predecessors.indexOf(from), inserted);
		inserted.predecessors.add(from);
		inserted.successors.add(to);
	}

	/** Returns the id, unique in the running program. */
	public int getId() {
		return id;
	}

	/** Returns the tokens. */
	public UnmodifiableList<IToken> getTokens() {
		return CollectionUtils.asUnmodifiable(tokens);
	}

	/** Returns the variables read and written by this node. */
	public VariableReadWriteInfo getReadWriteInfo() {
		return readWriteInfo;
	}

	/** Returns the successors in the order they were linked. */
	public UnmodifiableList<ControlFlowNode> getSuccessors() {
		return CollectionUtils.asUnmodifiable(successors);
	}

	/** Returns the predecessors in the order they were linked. */
	public UnmodifiableList<ControlFlowNode> getPredecessors() {
		return CollectionUtils.asUnmodifiable(predecessors);
	}

	/** Returns whether this node stands for no code but only for the structure of the graph. */
	public boolean isSynthetic() {
		return synthetic;
	}

	/** Returns whether this node is a branch condition whose first successor is taken if it holds. */
	public boolean isCondition() {
		return condition;
	}

	/** Sets whether this node is a branch condition whose first successor is taken if it holds. */
	public void setCondition(boolean condition) {
		this.condition = condition;
	}

	/** Returns whether this node stands for a condition having one outcome. */
	public boolean isAssumeNode() {
		return assumedConditionNode != null;
	}

	/** For assume nodes, returns the condition node they follow, else null. */
	public ControlFlowNode getAssumedConditionNode() {
		return assumedConditionNode;
	}

	/** For assume nodes, returns the outcome of the condition they stand for. */
	public boolean getAssumedOutcome() {
		return assumedOutcome;
	}

	/** For assume nodes, returns the parsed condition (null if not parsed). */
	public Condition getAssumedCondition() {
		return assumedCondition;
	}

	/** For assume nodes, sets the parsed condition. */
	public void setAssumedCondition(Condition assumedCondition) {
		this.assumedCondition = assumedCondition;
	}

	/** Returns whether this node is the last node of a loop body, followed by the edge back to the loop head. */
	public boolean continuesWithLoopReturnEdge() {
		return continuesWithLoopReturnEdge;
	}

	/** Sets whether this node is followed by the edge back to the loop head. */
	public void setContinuesWithLoopReturnEdge(boolean continuesWithLoopReturnEdge) {
		this.continuesWithLoopReturnEdge = continuesWithLoopReturnEdge;
	}

	/** Attaches the graph of a lambda created by the code of this node. */
	public void attachLambda(ControlFlowGraph lambdaGraph) {
		lambdas.add(lambdaGraph);
	}

	/** Returns the graphs of the lambdas created by the code of this node. */
	public UnmodifiableList<ControlFlowGraph> getLambdas() {
		return CollectionUtils.asUnmodifiable(lambdas);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		if (isAssumeNode()) {
			return "assume " + (assumedOutcome ? "" : "not ") + "("
					+ TokenStreamTextUtils.concatTokenTexts(assumedConditionNode.tokens, " ") + ")";
		}
		if (synthetic) {
			return "<" + id + ">";
		}
		return TokenStreamTextUtils.concatTokenTexts(tokens, " ");
	}
}
