/*
 * Builds a do-while loop: the body runs in a new loop context, then a condition node taken from
 * the do entity's end tokens is reached from each body exit and leads back to the body's entry.
 * Breaks and continues from the body are resolved once the loop closes.
 */
package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Rule for <code>do ... while (a);</code> loops: the body runs first, then the condition, which
 * leads back to the body if it holds.
 */
public class DoWhileRule extends LoopRuleBase {

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity doEntity = entities.get(0);
		Result body = transformChildrenWithNewLoopContext(context, creator, doEntity.getChildren());

		List<IToken> endTokens = doEntity.ownEndTokens();
		int whileIndex = TokenStreamUtils.firstTokenOfType(endTokens, ETokenType.WHILE);
		List<IToken> conditionTokens;
		// Without a while keyword in the end tokens, all of them form the condition.
		if (whileIndex < 0) {
			conditionTokens = endTokens;
		} else {
			int open = TokenStreamUtils.firstTokenOfType(endTokens, whileIndex, ETokenType.LPAREN);
			int close = open < 0 ? -1
					: TokenStreamUtils.findMatchingClosingToken(endTokens, open + 1, ETokenType.LPAREN, ETokenType.RPAREN);
			// The condition runs from while up to the parenthesis matching the first one after it,
			// e.g. `while (a);` gives `while (a)`; without a match it runs to the end.
			conditionTokens = endTokens.subList(whileIndex, close < 0 ? endTokens.size() : close + 1);
		}
		ControlFlowNode conditionNode = context.createNode(conditionTokens, true);
		ControlFlowNode.link(conditionNode, body.getEntryNode());
		conditionNode.setContinuesWithLoopReturnEdge(true);
		for (ControlFlowNode exitNode : body.getExitNodes()) {
			ControlFlowNode.link(exitNode, conditionNode);
		}

		// Continues go to the condition; breaks and the false branch of the condition leave the
		// loop.
		List<ControlFlowNode> exitNodes = handleContinueAndBreak(context, conditionNode);
		exitNodes.add(conditionNode);
		return new Result(1, body.getEntryNode(), exitNodes);
	}
}
