package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.core.core.SolmeRioException;

/** Base class of the rules for loops: collects the breaks and continues of the loop body. */
public abstract class LoopRuleBase implements IControlFlowRule {

	/**
	 * Opens a loop (so that breaks and continues go to it) and transforms the body in a new scope. The
	 * loop must be closed with {@link #handleContinueAndBreak(DataFlowContext, ControlFlowNode)}.
	 */
	protected Result transformChildrenWithNewLoopContext(DataFlowContext context, ControlFlowCreator creator,
			List<ShallowEntity> children) throws SolmeRioException {
		context.openLoop();
		return RuleUtils.transformInNewScope(creator, context, children);
	}

	/**
	 * Closes the loop opened by {@link #transformChildrenWithNewLoopContext}: links its continues to
	 * the given node (marking them as followed by the loop's return edge) and returns a modifiable list
	 * of its breaks, which leave the loop.
	 */
	protected List<ControlFlowNode> handleContinueAndBreak(DataFlowContext context, ControlFlowNode continueTarget) {
		DataFlowContext.Jumps jumps = context.closeLoop();
		for (ControlFlowNode continueNode : jumps.getContinueNodes()) {
			ControlFlowNode.link(continueNode, continueTarget);
			continueNode.setContinuesWithLoopReturnEdge(true);
		}
		return new ArrayList<>(jumps.getLeavingNodes());
	}
}
