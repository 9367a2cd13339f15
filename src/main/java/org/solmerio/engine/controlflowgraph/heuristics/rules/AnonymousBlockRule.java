package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Rule for blocks whose statements simply run in order, in a scope of their own: plain blocks and
 * blocks with a head that is evaluated once (e.g. <code>synchronized (x)</code>,
 * <code>using (var r = ...)</code>, ABAP's <code>CATCH SYSTEM-EXCEPTIONS</code>). The head becomes a
 * node before the statements.
 */
public class AnonymousBlockRule implements IControlFlowRule {

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity block = entities.get(0);
		List<IToken> headTokens = getHeadTokens(block);
		context.getDefUseHeuristic().openNewScope();
		ControlFlowNode headNode = null;
		if (!headTokens.isEmpty()) {
			headNode = context.createNode(headTokens, false);
			RuleUtils.attachLambdaGraphs(block, creator, headNode);
		}
		Result body = RuleUtils.transformInNewScope(creator, context, block.getChildren());
		context.getDefUseHeuristic().closeCurrentScope();
		if (headNode == null) {
			return new Result(1, body.getEntryNode(), body.getExitNodes());
		}
		ControlFlowNode.link(headNode, body.getEntryNode());
		return new Result(1, headNode, new ArrayList<>(body.getExitNodes()));
	}

	/** Returns the head tokens (up to the first parenthesis pair), without braces; empty for plain blocks. */
	private static List<IToken> getHeadTokens(ShallowEntity block) {
		List<IToken> tokens = RuleUtils.getTokensUpToAndIncludingFirstParenthesisPair(block);
		int end = tokens.size();
		while (end > 0 && tokens.get(end - 1).getType() == ETokenType.LBRACE) {
			end--;
		}
		return tokens.subList(0, end);
	}
}
