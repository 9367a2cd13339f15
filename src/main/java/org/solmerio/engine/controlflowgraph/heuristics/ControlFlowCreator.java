package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.SimpleStatementRule;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Creates the control flow of a statement sequence by applying the first matching rule to the
 * entities at the current position and chaining the parts: the exits of one part lead to the entry
 * of the next. Entities that no rule matches become simple statements.
 */
public class ControlFlowCreator {

	/** The rule used when no rule matches. */
	private static final IControlFlowRule FALLBACK_RULE = new SimpleStatementRule();

	/** The rules with their matchers, in the order they are tried. */
	private final PairList<IShallowEntityMatcher, IControlFlowRule> rules;

	/** The context of the creation. */
	private final DataFlowContext context;

	/** Constructor. */
	public ControlFlowCreator(PairList<IShallowEntityMatcher, IControlFlowRule> rules, DataFlowContext context) {
		this.rules = rules;
		this.context = context;
	}

	/**
	 * Transforms the statement sequence. The result consumes all entities; if they produce no node,
	 * its entry and only exit is a synthetic node.
	 */
	public IControlFlowRule.Result transform(List<ShallowEntity> entities) throws SolmeRioException {
		ControlFlowNode entry = null;
		List<ControlFlowNode> exits = new ArrayList<>();
		int index = 0;
		while (index < entities.size()) {
			List<ShallowEntity> rest = entities.subList(index, entities.size());
			IControlFlowRule.Result result = findRule(rest.get(0)).transform(rest, context, this);
			index += Math.max(1, result.getConsumedEntities());
			if (result.isEmpty()) {
				continue;
			}
			if (entry == null) {
				entry = result.getEntryNode();
			} else {
				for (ControlFlowNode exit : exits) {
					ControlFlowNode.link(exit, result.getEntryNode());
				}
			}
			exits = new ArrayList<>(result.getExitNodes());
		}

		if (entry == null) {
			ControlFlowNode emptyNode = context.createSyntheticNode();
			return new IControlFlowRule.Result(entities.size(), emptyNode, List.of(emptyNode));
		}
		return new IControlFlowRule.Result(entities.size(), entry, exits);
	}

	/** Returns the first rule whose matcher matches the entity, or the fallback rule. */
	private IControlFlowRule findRule(ShallowEntity entity) {
		for (int i = 0; i < rules.size(); i++) {
			if (rules.getFirst(i).matches(entity)) {
				return rules.getSecond(i);
			}
		}
		return FALLBACK_RULE;
	}
}
