/*
 * Creates a node for a continue statement and gives it to the context, which collects it for the
 * innermost open loop until that loop's rule links it to its continue target.
 */
package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;

/** Rule for statements that continue with the next iteration of the innermost loop. */
public class ContinueRule implements IControlFlowRule {

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator) {
		ControlFlowNode node = context.createNode(entities.get(0).includedTokens(), false);
		context.addContinueNode(node);
		// No exit nodes: the flow never goes on to the following statement, only back into the
		// loop.
		return new Result(1, node, new ArrayList<>());
	}
}
