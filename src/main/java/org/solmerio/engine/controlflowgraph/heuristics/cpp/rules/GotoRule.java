package org.solmerio.engine.controlflowgraph.heuristics.cpp.rules;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.sourcecode.util.SourceCodeMessageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Handler for the {@code goto} statement.
 * <p>
 * The specialty of the {@code goto} statement is that the control flow edge that leads from it
 * cannot be recognized by just looking at this statement, but by looking at the label usage (the
 * "label" ShallowEntity).
 * <p>
 * So, the purpose of this rule is twofold:
 * <ul>
 * <li>Extract the {@code goto}'s target label.</li>
 * <li>Register a jump node, that eventually connects the acquired label with this {@code goto}.</li>
 * </ul>
 */
public class GotoRule implements IControlFlowRule {

	/**
	 * Group 0 holds a named target; keywords are allowed so that a label named like a keyword
	 * still matches.
	 */
	private static final TokenPattern DIRECT_GOTO_TARGET_PATTERN =
			new TokenPattern().alternative(ETokenType.IDENTIFIER, ETokenType.ETokenClass.KEYWORD).group(0);

	/**
	 * Case 1 puts the identifier in group 1, which marks an unknown target; case 2 takes the label
	 * after "&&" as a known target in group 0.
	 */
	private static final TokenPattern COMPUTED_GOTO_TARGET_PATTERN = new TokenPattern()
			.sequence(ETokenType.MULT,
					new TokenPattern().alternative(
							// Case 1:
							// goto * resultTable[next];
							new TokenPattern()
									.sequence(ETokenType.IDENTIFIER)
									.group(1),
							// Case 2:
							// goto *(void*)(&&vop_return);
							new TokenPattern()
									.optional(ETokenType.LPAREN)
									.skipTo(ETokenType.ANDAND)
									.sequence(ETokenType.IDENTIFIER)
									.group(0)));

	/**
	 * Leading attribute brackets such as "[[likely]]" are skipped before the goto keyword.
	 */
	private static final TokenPattern GOTO_PATTERN = new TokenPattern().beginningOfStream()
			.skipNested(ETokenType.LBRACK, ETokenType.RBRACK, true)
			.sequence(ETokenType.GOTO).alternative(DIRECT_GOTO_TARGET_PATTERN, COMPUTED_GOTO_TARGET_PATTERN);

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator) {
		ShallowEntity entity = entities.get(0);
		List<IToken> tokens = entity.ownStartTokens();
		// The goto node gets no successors here; its edge is attached through the label manager
		// once the label node is known.
		ControlFlowNode node = context.createNode(tokens, false);

		List<String> targetLabels = extractLabels(tokens, context);
		for (String label : targetLabels) {
			context.getCodeLabelManager().addJumpNode(node, label);
		}

		// Exactly one entity is consumed and no dangling exit nodes are given, since control never
		// falls through a goto.
		return new Result(1, node, CollectionUtils.emptyList());
	}

	private static List<String> extractLabels(List<IToken> tokens, DataFlowContext context) {
		TokenPatternMatch match = GOTO_PATTERN.findFirstMatch(tokens);
		CCSMAssert.isNotNull(match, SourceCodeMessageUtils.createMessage("Found malformed goto", tokens, null));

		// An empty group 0 means the target was not a plain label name.
		String knownTargetLabel = match.groupString(0);
		if (!knownTargetLabel.isEmpty()) {
			return Collections.singletonList(knownTargetLabel);
		}

		String unknownTargetLabel = match.groupString(1);
		// Check if we found a "dynamic label address"
		if (!unknownTargetLabel.isEmpty()) {
			// A computed target may reach any label, so the jump is linked to every label of the
			// function; this relies on labels having been registered beforehand.
			return context.getCodeLabelManager().getAllLabelsInCurrentFunction();
		}

		// A computed goto whose target matches neither case gets no outgoing edge.
		return Collections.emptyList();
	}

}
