/*
 * Turns an ON CHANGE OF block into a branching control flow fragment, much like an if. The head
 * becomes a condition node, and the then body and any else body branch out from it. The else
 * branch is looked for first as the last child of the ON entity and otherwise as the next entity
 * in the list. In the second case the rule reports two consumed entities, so that sibling counts
 * as part of this result. Without an else, the condition node itself is also an exit, for the path
 * on which nothing changed.
 */
package org.solmerio.engine.controlflowgraph.heuristics.abap.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.RuleUtils;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Rule for ABAP's <code>ON CHANGE OF x. ... [ELSE. ...] ENDON.</code>: like an if whose condition is a
 * change of the variables. The else branch may be the last child of the ON block or its next
 * sibling.
 */
public class OnChangeRule implements IControlFlowRule {

	/** Matches the else branch. */
	private final IShallowEntityMatcher elseMatcher;

	/** Constructor. */
	public OnChangeRule(IShallowEntityMatcher elseMatcher) {
		this.elseMatcher = elseMatcher;
	}

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity onEntity = entities.get(0);
		ControlFlowNode conditionNode = context.createNode(onEntity.ownStartTokens(), true);

		// Copied so that taking the else branch off the end leaves the entity's own list of
		// children unchanged.
		List<ShallowEntity> thenStatements = new ArrayList<>(onEntity.getChildren());
		ShallowEntity elseEntity = null;
		int consumed = 1;
		// The child form is checked first, so the next sibling is only tested when the last child
		// is no else branch.
		if (!thenStatements.isEmpty() && elseMatcher.matches(thenStatements.get(thenStatements.size() - 1))) {
			elseEntity = thenStatements.remove(thenStatements.size() - 1);
		} else if (entities.size() > 1 && elseMatcher.matches(entities.get(1))) {
			elseEntity = entities.get(1);
			// Two entities are consumed: the ON block and the sibling else, whose body is
			// transformed below.
			consumed = 2;
		}

		Result thenBody = RuleUtils.transformInNewScope(creator, context, thenStatements);
		// Both branches start at the condition node, so it gets one successor per branch.
		ControlFlowNode.link(conditionNode, thenBody.getEntryNode());
		List<ControlFlowNode> exitNodes = new ArrayList<>(thenBody.getExitNodes());
		if (elseEntity == null) {
			exitNodes.add(conditionNode);
		} else {
			// The else body is transformed in its own scope, just like the then body.
			Result elseBody = RuleUtils.transformInNewScope(creator, context, elseEntity.getChildren());
			ControlFlowNode.link(conditionNode, elseBody.getEntryNode());
			exitNodes.addAll(elseBody.getExitNodes());
		}
		return new Result(consumed, conditionNode, exitNodes);
	}
}
