/*
 * Creates the node of a jump label and registers it by name with the label manager; the flow also
 * passes through the label into the next statement.
 */
package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;

/** Rule for jump labels: their node is the target of the gotos to the label. */
public class LabelRule implements IControlFlowRule {

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator) {
		ShallowEntity label = entities.get(0);
		ControlFlowNode node = context.createNode(label.includedTokens(), false);
		String name = label.getName();
		// Without a name, the first own start token serves as the name, e.g. `retry` for `retry:`.
		if (name == null && !label.ownStartTokens().isEmpty()) {
			name = label.ownStartTokens().get(0).getText();
		}
		context.getCodeLabelManager().setLabelNode(name, node);
		return new Result(1, node, List.of(node));
	}
}
