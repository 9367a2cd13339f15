package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Rule for if statements whose branches (else-if, else) follow the if entity as siblings. The
 * condition of each branch is given by the own start tokens of its entity (e.g. ABAP's
 * <code>IF a IS INITIAL.</code>). Each condition node leads first to its body, then to the next
 * branch (or past the if).
 */
public class IfWithoutParenthesesRule implements IControlFlowRule {

	/** Matches the else-if branches. */
	private final IShallowEntityMatcher elseIfMatcher;

	/** Matches the else branch. */
	private final IShallowEntityMatcher elseMatcher;

	/** Constructor. */
	public IfWithoutParenthesesRule(IShallowEntityMatcher elseIfMatcher, IShallowEntityMatcher elseMatcher) {
		this.elseIfMatcher = elseIfMatcher;
		this.elseMatcher = elseMatcher;
	}

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		List<ControlFlowNode> exitNodes = new ArrayList<>();
		ControlFlowNode firstCondition = transformBranch(entities.get(0), context, creator, exitNodes);
		ControlFlowNode lastCondition = firstCondition;

		int consumed = 1;
		while (consumed < entities.size() && elseIfMatcher.matches(entities.get(consumed))) {
			ControlFlowNode condition = transformBranch(entities.get(consumed), context, creator, exitNodes);
			ControlFlowNode.link(lastCondition, condition);
			lastCondition = condition;
			consumed++;
		}

		if (consumed < entities.size() && elseMatcher.matches(entities.get(consumed))) {
			Result elseBody = RuleUtils.transformInNewScope(creator, context, entities.get(consumed).getChildren());
			ControlFlowNode.link(lastCondition, elseBody.getEntryNode());
			exitNodes.addAll(elseBody.getExitNodes());
			consumed++;
		} else {
			exitNodes.add(lastCondition);
		}
		return new Result(consumed, firstCondition, exitNodes);
	}

	/**
	 * Creates the condition node of a branch and its body (linked as first successor); adds the exits
	 * of the body to the given list and returns the condition node.
	 */
	private ControlFlowNode transformBranch(ShallowEntity branch, DataFlowContext context, ControlFlowCreator creator,
			List<ControlFlowNode> exitNodes) throws SolmeRioException {
		ControlFlowNode condition = context.createNode(getConditionTokens(branch), true);
		Result body = RuleUtils.transformInNewScope(creator, context, branch.getChildren());
		ControlFlowNode.link(condition, body.getEntryNode());
		exitNodes.addAll(body.getExitNodes());
		return condition;
	}

	/** Returns the tokens of the condition node of a branch. */
	protected List<IToken> getConditionTokens(ShallowEntity branch) {
		return branch.ownStartTokens();
	}
}
