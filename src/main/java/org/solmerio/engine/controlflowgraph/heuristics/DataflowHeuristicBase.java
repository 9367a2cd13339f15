package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the data flow heuristics: creates the control flow graph of an executable with the
 * language's rules, gives it a single exit node, and puts assume nodes with the parsed conditions on
 * the two branches of each condition node.
 */
public abstract class DataflowHeuristicBase implements IDataFlowHeuristic {

	/** Subtypes of executables that initialize a program or type before its other code runs. */
	private static final Set<String> INITIALIZER_SUBTYPES = Set.of("initializer", "static initializer",
			"start-of-selection", "initialization", "load-of-program");

	/** Returns the rules of the language with their matchers, in the order they are tried. */
	protected abstract PairList<IShallowEntityMatcher, IControlFlowRule> getRules();

	/** {@inheritDoc} */
	@Override
	public ControlFlowGraph createControlFlow(List<ShallowEntity> statements, String name,
			DataFlowContext dataFlowContext) throws SolmeRioException {
		ControlFlowCreator creator = new ControlFlowCreator(getRules(), dataFlowContext);
		dataFlowContext.openFunction();
		dataFlowContext.getDefUseHeuristic().openNewScope();
		IControlFlowRule.Result result = creator.transform(statements);
		dataFlowContext.getDefUseHeuristic().closeCurrentScope();
		List<ControlFlowNode> returnNodes = dataFlowContext.closeFunction();

		List<ControlFlowNode> exits = new ArrayList<>(result.getExitNodes());
		exits.addAll(returnNodes);
		ControlFlowNode exitNode;
		if (exits.size() == 1 && exits.get(0).isSynthetic() && exits.get(0).getSuccessors().isEmpty()
				&& exits.get(0) != result.getEntryNode()) {
			exitNode = exits.get(0);
		} else {
			exitNode = dataFlowContext.createSyntheticNode();
			for (ControlFlowNode exit : exits) {
				ControlFlowNode.link(exit, exitNode);
			}
		}

		ControlFlowGraph graph = new ControlFlowGraph(result.getEntryNode(), exitNode, name, statements,
				isInitializerCode(statements));
		insertAssumeNodes(graph, dataFlowContext.getConditionHeuristic());
		return graph;
	}

	/**
	 * Returns whether the statements are initializer code: only attributes (e.g. global data), or an
	 * initializer block.
	 */
	protected boolean isInitializerCode(List<ShallowEntity> statements) {
		if (statements.isEmpty()) {
			return false;
		}
		if (statements.stream().allMatch(entity -> entity.getType() == EShallowEntityType.ATTRIBUTE)) {
			return true;
		}
		return statements.size() == 1 && statements.get(0).getType() == EShallowEntityType.METHOD
				&& INITIALIZER_SUBTYPES.contains(statements.get(0).getSubtype().toLowerCase());
	}

	/**
	 * Puts an assume node on each of the two outgoing edges of the condition nodes (the first edge is
	 * the branch taken if the condition holds) and lets the condition heuristic parse the condition.
	 * Lambda graphs are handled as well.
	 */
	private static void insertAssumeNodes(ControlFlowGraph graph, IConditionHeuristic conditionHeuristic) {
		for (ControlFlowNode node : graph.listDepthFirst()) {
			for (ControlFlowGraph lambdaGraph : node.getLambdas()) {
				insertAssumeNodes(lambdaGraph, conditionHeuristic);
			}
			if (!node.isCondition() || node.getSuccessors().size() != 2) {
				continue;
			}
			List<ControlFlowNode> successors = new ArrayList<>(node.getSuccessors());
			for (int i = 0; i < successors.size(); i++) {
				ControlFlowNode.insertBetween(node, ControlFlowNode.createAssumeNode(node, i == 0), successors.get(i));
			}
			conditionHeuristic.createCondition(node);
		}
	}
}
