package org.solmerio.engine.controlflowgraph.heuristics.abap.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.RuleUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Rule for ABAP's control level processing in loops (<code>AT FIRST</code>, <code>AT NEW</code>,
 * <code>AT END OF</code>, <code>AT LAST</code>): its statements run only at some iterations, so the
 * block may be skipped.
 */
public class AbapAtRule implements IControlFlowRule {

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity atEntity = entities.get(0);
		ControlFlowNode headNode = context.createNode(atEntity.ownStartTokens(), true);
		Result body = RuleUtils.transformInNewScope(creator, context, atEntity.getChildren());
		ControlFlowNode.link(headNode, body.getEntryNode());
		List<ControlFlowNode> exitNodes = new ArrayList<>(body.getExitNodes());
		exitNodes.add(headNode);
		return new Result(1, headNode, exitNodes);
	}
}
