package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Rule that handles while loop statements.
 */
public abstract class WhileRuleBase extends LoopRuleBase {

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity whileEntity = entities.get(0);
		List<IToken> whileTokens = getWhileTokens(whileEntity);

		ControlFlowNode whileNode = context.createNode(whileTokens, true);
		// Lambdas in the condition are attached to the condition node, while lambdas in the body
		// are handled by the body's rules.
		RuleUtils.attachLambdaGraphs(whileEntity, creator, whileNode);

		Result body = transformChildrenWithNewLoopContext(context, creator, whileEntity.getChildren());

		// Each body exit links back to the condition and is marked as a loop return edge, which
		// distinguishes these back edges from ordinary forward flow.
		ControlFlowNode.link(whileNode, body.getEntryNode());
		for (ControlFlowNode exitNode : body.getExitNodes()) {
			ControlFlowNode.link(exitNode, whileNode);
			exitNode.setContinuesWithLoopReturnEdge(true);
		}

		// This runs after the body has been transformed so that the break and continue statements
		// collected there are resolved. Breaks become exits and continues point to whileNode.
		List<ControlFlowNode> exitNodes = handleContinueAndBreak(context, whileNode);
		
		// An infinite condition never falls through, so the loop can only be left through breaks.
		// With no breaks, the exit list is empty.
		if (!isInfiniteLoop(whileTokens)) {
			exitNodes.add(whileNode);
		}

		return new Result(1, whileNode, exitNodes);
	}

	/**
	 * @param whileEntity
	 *            entity that contains the while tokens
	 * @return the tokens of the condition
	 */
	protected abstract List<IToken> getWhileTokens(ShallowEntity whileEntity);

	/**
	 * @param whileTokens
	 *            tokens of a condition
	 * @return true if the supplied condition is meant to represent an infinite
	 *         loop.
	 */
	protected abstract boolean isInfiniteLoop(List<IToken> whileTokens);

}
