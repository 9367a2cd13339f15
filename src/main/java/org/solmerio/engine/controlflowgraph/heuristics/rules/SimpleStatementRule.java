/*
 * Maps the first given entity to a single control flow node over all its tokens, hanging any
 * lambda children off that node as separate graphs.
 */
package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Simply maps a {@link ShallowEntity} to one {@link ControlFlowNode}. Includes
 * all children as tokens.
 */
public class SimpleStatementRule implements IControlFlowRule {

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator) throws SolmeRioException {
		// Only the first entity is used; an empty list makes get(0) throw.
		ShallowEntity simpleStatement = entities.get(0);
		ControlFlowNode node = context.createNode(simpleStatement.includedTokens(), false);
		RuleUtils.attachLambdaGraphs(simpleStatement, creator, node);
		// The one node serves as both entry and sole exit.
		return new Result(1, node, Arrays.asList(node));
	}

}
