package org.solmerio.engine.controlflowgraph.heuristics.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.heuristics.ConditionHeuristicBase;
import org.solmerio.engine.controlflowgraph.heuristics.ConditionTreeNode;
import org.solmerio.engine.controlflowgraph.heuristics.IDefUseHeuristic;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Generates condition trees for ABAP.
 */
public class AbapConditionHeuristic extends ConditionHeuristicBase {

	/**
	 * Tokens after <code>IS NOT</code> for which the <code>NOT</code> is part of
	 * the keyword rather than a logical operator.
	 */
	private static final EnumSet<ETokenType> NOT_AS_KEYWORD_TOKENS = EnumSet
			.of(ETokenType.BOUND, ETokenType.ASSIGNED, ETokenType.INITIAL);

	/**
	 * Patterns for the null checks <code>IS [NOT] ASSIGNED</code>,
	 * <code>IS [NOT] BOUND</code> and <code>IS [NOT] INITIAL</code>, also in the
	 * form with a leading <code>NOT</code>.
	 */
	@SuppressWarnings("unchecked")
	private static final TokenPattern NULL_CHECK_PATTERN = new TokenPattern()
			.alternative(
					new TokenPattern().sequence(AbapPatterns.FIELD_SYMBOL_PATTERN)
							.group(0)
							.sequence(ETokenType.IS, ETokenType.NOT, ETokenType.ASSIGNED),
					new TokenPattern().sequence(ETokenType.NOT)
							.sequence(AbapPatterns.FIELD_SYMBOL_PATTERN)
							.group(0)
							.sequence(ETokenType.IS, ETokenType.ASSIGNED),
					new TokenPattern().sequence(AbapPatterns.FIELD_SYMBOL_PATTERN)
							.group(1)
							.sequence(ETokenType.IS, ETokenType.ASSIGNED),
					new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0)
							.sequence(ETokenType.IS, ETokenType.NOT, ETokenType.BOUND),
					new TokenPattern().sequence(ETokenType.NOT)
							.sequence(ETokenType.IDENTIFIER).group(0)
							.sequence(ETokenType.IS, ETokenType.BOUND),
					new TokenPattern().sequence(ETokenType.IDENTIFIER).group(1)
							.sequence(ETokenType.IS, ETokenType.BOUND),
					new TokenPattern().sequence(ETokenType.IDENTIFIER).group(1)
							.sequence(ETokenType.IS, ETokenType.NOT, ETokenType.INITIAL),
					new TokenPattern().sequence(ETokenType.NOT)
							.sequence(ETokenType.IDENTIFIER).group(1)
							.sequence(ETokenType.IS, ETokenType.INITIAL),
					new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0)
							.sequence(ETokenType.IS, ETokenType.INITIAL));

	/** Maps logical operator tokens to condition tree operators. */
	private static final Map<ETokenType, ConditionTreeNode.EOperator> OPERATOR_TOKENS = new EnumMap<>(
			ETokenType.class);
	static {
		// Only these tokens become tree operators; each other token stays part of an
		// operand.
		OPERATOR_TOKENS.put(ETokenType.AND, ConditionTreeNode.EOperator.AND);
		OPERATOR_TOKENS.put(ETokenType.OR, ConditionTreeNode.EOperator.OR);
		OPERATOR_TOKENS.put(ETokenType.NOT, ConditionTreeNode.EOperator.NOT);
		// the ABAP scanner gives AND and OR the token types of && and ||
		OPERATOR_TOKENS.put(ETokenType.ANDAND, ConditionTreeNode.EOperator.AND);
		OPERATOR_TOKENS.put(ETokenType.OROR, ConditionTreeNode.EOperator.OR);
	}

	public AbapConditionHeuristic(IDefUseHeuristic defUseHeuristic) {
		// No second pattern is given. LPAREN and RPAREN serve as the grouping tokens when the
		// condition tree is built.
		super(defUseHeuristic, NULL_CHECK_PATTERN, null, OPERATOR_TOKENS,
				ETokenType.LPAREN, ETokenType.RPAREN);
	}

	@Override
	protected boolean shouldTreatAsOperator(List<IToken> tokens, int position) {
		// A NOT at either end of the token list cannot sit between IS and a keyword, so it is
		// always an operator; this check also keeps the position - 1 and position + 1 lookups in
		// bounds.
		if (position == 0 || position == tokens.size() - 1) {
			return true;
		}

		if (tokens.get(position - 1).getType() != ETokenType.IS) {
			return true;
		}

		// Only reached for NOT directly after IS with a following token, e.g. IS NOT INITIAL; then
		// NOT belongs to the keyword when BOUND, ASSIGNED or INITIAL follows, and is an operator
		// otherwise.
		return !NOT_AS_KEYWORD_TOKENS.contains(tokens.get(position + 1).getType());
	}

	@Override
	protected List<IToken> filter(List<IToken> tokens) {
		// Strips a leading keyword such as IF or WHILE and a trailing DOT, leaving only the
		// condition. For IF a IS INITIAL. the result is a IS INITIAL.
		int start = 0;
		if (tokens.size() > 0
				&& tokens.get(0).getType().getTokenClass() == ETokenType.ETokenClass.KEYWORD) {
			start = 1;
		}
		int end = tokens.size();
		// Null is handled for an empty list, where the returned sublist is empty as well.
		IToken lastToken = CollectionUtils.getLast(tokens);
		if (lastToken != null && lastToken.getType() == ETokenType.DOT) {
			end--;
		}
		return tokens.subList(start, end);
	}
}
