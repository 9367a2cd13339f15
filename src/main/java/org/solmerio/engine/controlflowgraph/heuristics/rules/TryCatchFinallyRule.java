package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Rule for try statements with their catch and finally (or ABAP cleanup) blocks as following
 * siblings. A catch block may be entered from the head of the try and from each statement of its
 * body (conditions excepted, whose two branches stay apart); the finally block follows the try body
 * and the catch blocks, and may also be entered like a catch block (for exceptions not caught).
 * ABAP's CLEANUP block runs only for exceptions that leave the try, so it is entered like a catch and
 * leaves the function.
 */
public class TryCatchFinallyRule implements IControlFlowRule {

	/** Matches the catch blocks. */
	private final IShallowEntityMatcher catchMatcher;

	/** Matches the finally (or cleanup) block. */
	private final IShallowEntityMatcher finallyMatcher;

	/** Constructor. */
	public TryCatchFinallyRule(IShallowEntityMatcher catchMatcher, IShallowEntityMatcher finallyMatcher) {
		this.catchMatcher = catchMatcher;
		this.finallyMatcher = finallyMatcher;
	}

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity tryEntity = entities.get(0);
		context.getDefUseHeuristic().openNewScope();
		ControlFlowNode tryNode = context.createNode(getHeadTokens(tryEntity), false);
		Result body = RuleUtils.transformInNewScope(creator, context, tryEntity.getChildren());
		context.getDefUseHeuristic().closeCurrentScope();
		ControlFlowNode.link(tryNode, body.getEntryNode());
		Set<ControlFlowNode> throwingNodes = collectBodyNodes(tryNode);

		List<ControlFlowNode> exitNodes = new ArrayList<>(body.getExitNodes());
		int consumed = 1;
		while (consumed < entities.size() && catchMatcher.matches(entities.get(consumed))) {
			exitNodes.addAll(transformHandler(entities.get(consumed), throwingNodes, context, creator));
			consumed++;
		}

		if (consumed < entities.size() && finallyMatcher.matches(entities.get(consumed))) {
			ShallowEntity finallyEntity = entities.get(consumed);
			consumed++;
			if (context.getLanguage() == ELanguage.ABAP) {
				for (ControlFlowNode cleanupExit : transformHandler(finallyEntity, throwingNodes, context, creator)) {
					context.addReturnNode(cleanupExit);
				}
			} else {
				Result finallyBody = RuleUtils.transformInNewScope(creator, context, finallyEntity.getChildren());
				// the finally block also runs when the try body is left by an exception
				for (ControlFlowNode throwingNode : throwingNodes) {
					ControlFlowNode.link(throwingNode, finallyBody.getEntryNode());
				}
				for (ControlFlowNode exitNode : exitNodes) {
					ControlFlowNode.link(exitNode, finallyBody.getEntryNode());
				}
				exitNodes = new ArrayList<>(finallyBody.getExitNodes());
			}
		}
		return new Result(consumed, tryNode, exitNodes);
	}

	/**
	 * Transforms a catch (or cleanup) block entered from the given nodes and returns its exits. Its
	 * head node declares the caught exception.
	 */
	private static List<ControlFlowNode> transformHandler(ShallowEntity handler, Set<ControlFlowNode> throwingNodes,
			DataFlowContext context, ControlFlowCreator creator) throws SolmeRioException {
		context.getDefUseHeuristic().openNewScope();
		ControlFlowNode handlerNode = context.createNode(getHeadTokens(handler), false);
		for (ControlFlowNode throwingNode : throwingNodes) {
			ControlFlowNode.link(throwingNode, handlerNode);
		}
		Result handlerBody = RuleUtils.transformInNewScope(creator, context, handler.getChildren());
		context.getDefUseHeuristic().closeCurrentScope();
		ControlFlowNode.link(handlerNode, handlerBody.getEntryNode());
		return new ArrayList<>(handlerBody.getExitNodes());
	}

	/**
	 * Returns the head node and the (non-condition) nodes of the try body. At this point the body's
	 * exits are not yet linked to the following statements, so the nodes reachable from the head are
	 * those of the body.
	 */
	private static Set<ControlFlowNode> collectBodyNodes(ControlFlowNode tryNode) {
		Set<ControlFlowNode> seen = new LinkedHashSet<>();
		Deque<ControlFlowNode> stack = new ArrayDeque<>();
		stack.push(tryNode);
		while (!stack.isEmpty()) {
			ControlFlowNode node = stack.pop();
			if (seen.add(node)) {
				node.getSuccessors().forEach(stack::push);
			}
		}
		seen.removeIf(ControlFlowNode::isCondition);
		return seen;
	}

	/**
	 * Returns the tokens of the head of a try or catch block: the parenthesized part after the keyword
	 * (resources, caught exception) if there is one, else the own start tokens without an opening
	 * brace.
	 */
	private static List<IToken> getHeadTokens(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if (tokens.size() > 1 && tokens.get(1).getType() == ETokenType.LPAREN) {
			return RuleUtils.getTokensBetweenFirstParenthesisPair(entity);
		}
		if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).getType() == ETokenType.LBRACE) {
			return tokens.subList(0, tokens.size() - 1);
		}
		return tokens;
	}
}
