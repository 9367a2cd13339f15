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
 * Rule for the cases of a switch. The node of a case label is entered from the switch node. There
 * are two forms:
 * <ul>
 * <li>Falling through (C-like): the labels are siblings of the case's statements. The case consumes
 * the statements up to the next label, or up to and including a break or return; its end continues
 * with the next case.</li>
 * <li>Blocks (e.g. ABAP's WHEN): the statements are the children of the label entity, and the end of a
 * case leaves the switch.</li>
 * </ul>
 */
public class CaseLabelRule implements IControlFlowRule {

	/** Whether the labels are followed by their statements as siblings, which fall through into the next case. */
	private final boolean fallThrough;

	/** Matches case labels. */
	private final IShallowEntityMatcher caseMatcher;

	/** Matches the default label. */
	private final IShallowEntityMatcher defaultMatcher;

	/** Matches statements that leave the switch (for the falling-through form). */
	private final IShallowEntityMatcher breakMatcher;

	/** Matches statements that leave the function (for the falling-through form). */
	private final IShallowEntityMatcher returnMatcher;

	/** The keyword that starts a case label, dropped from the label node. */
	private final String caseKeyword;

	/** The token text that ends a case label, dropped from the label node. */
	private final String labelTerminator;

	/** Constructor. */
	public CaseLabelRule(boolean fallThrough, IShallowEntityMatcher caseMatcher, IShallowEntityMatcher defaultMatcher,
			IShallowEntityMatcher breakMatcher, IShallowEntityMatcher returnMatcher, String caseKeyword,
			String labelTerminator) {
		this.fallThrough = fallThrough;
		this.caseMatcher = caseMatcher;
		this.defaultMatcher = defaultMatcher;
		this.breakMatcher = breakMatcher;
		this.returnMatcher = returnMatcher;
		this.caseKeyword = caseKeyword;
		this.labelTerminator = labelTerminator;
	}

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity label = entities.get(0);
		ControlFlowNode labelNode = context.createNode(getLabelValueTokens(label), false);
		ControlFlowNode switchNode = context.getCurrentSwitchNode();
		if (switchNode != null) {
			ControlFlowNode.link(switchNode, labelNode);
		}
		if (defaultMatcher.matches(label)) {
			context.markDefaultCase();
		}

		// a rule case (Java's case x -> ...) runs its one statement or block and then leaves the switch
		boolean rule = !label.ownStartTokens().isEmpty() && label.ownStartTokens().getLast().getText().equals("->");
		if (!fallThrough || rule) {
			Result body = rule ? creator.transform(entities.subList(1, Math.min(2, entities.size())))
					: RuleUtils.transformInNewScope(creator, context, label.getChildren());
			ControlFlowNode.link(labelNode, body.getEntryNode());
			for (ControlFlowNode exitNode : body.getExitNodes()) {
				context.addSwitchExitNode(exitNode);
			}
			return new Result(rule ? Math.min(2, entities.size()) : 1, labelNode, new ArrayList<>());
		}

		int end = 1;
		while (end < entities.size() && !isLabel(entities.get(end))) {
			ShallowEntity statement = entities.get(end);
			end++;
			if (breakMatcher.matches(statement) || returnMatcher.matches(statement)) {
				break;
			}
		}
		Result body = creator.transform(entities.subList(1, end));
		ControlFlowNode.link(labelNode, body.getEntryNode());
		return new Result(end, labelNode, body.getExitNodes());
	}

	/** Returns whether the entity is a case or default label. */
	private boolean isLabel(ShallowEntity entity) {
		return caseMatcher.matches(entity) || defaultMatcher.matches(entity);
	}

	/** Returns the tokens of the label without the case keyword and the terminator. */
	private List<IToken> getLabelValueTokens(ShallowEntity label) {
		List<IToken> tokens = label.ownStartTokens();
		int start = 0;
		int end = tokens.size();
		if (end > 0 && tokens.get(0).getText().equalsIgnoreCase(caseKeyword)) {
			start = 1;
		}
		if (end > start && tokens.get(end - 1).getText().equals(labelTerminator)) {
			end--;
		}
		return tokens.subList(start, end);
	}
}
