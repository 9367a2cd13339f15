package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base class of the rules for switch statements. The node of the switch expression leads to the
 * case labels (which the {@link CaseLabelRule} links); the switch is left by breaks, by the end of
 * its last case and, without default case, directly from the switch node.
 */
public abstract class SwitchRuleBase implements IControlFlowRule {

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity switchEntity = entities.get(0);
		ControlFlowNode switchNode = context.createNode(getSwitchTokens(switchEntity), false);

		context.openSwitch(switchNode);
		Result body = RuleUtils.transformInNewScope(creator, context, switchEntity.getChildren());
		DataFlowContext.Jumps jumps = context.closeSwitch();

		List<ControlFlowNode> exitNodes = new ArrayList<>();
		if (!jumps.hasDefaultCase()) {
			exitNodes.add(switchNode);
		}
		// the exits of the last case (if it ends without break) fall out of the switch
		if (!switchEntity.getChildren().isEmpty()) {
			exitNodes.addAll(body.getExitNodes());
		}
		exitNodes.addAll(jumps.getLeavingNodes());
		return new Result(1, switchNode, exitNodes);
	}

	/** Returns the tokens of the switch expression node. */
	protected abstract List<IToken> getSwitchTokens(ShallowEntity switchEntity);
}
