package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Rule for statements that leave the function (return, throw, calls that terminate the program): the
 * node leads to the exit of the function and the flow does not continue with the next statement.
 */
public class ReturnRule implements IControlFlowRule {

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity statement = entities.get(0);
		ControlFlowNode node = context.createNode(statement.includedTokens(), false);
		RuleUtils.attachLambdaGraphs(statement, creator, node);
		context.addReturnNode(node);
		return new Result(1, node, new ArrayList<>());
	}
}
