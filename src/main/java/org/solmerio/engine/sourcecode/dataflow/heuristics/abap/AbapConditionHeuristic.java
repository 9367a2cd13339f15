/*
 * Describes ABAP conditions to the shared condition heuristic: null-check patterns over field
 * symbols and object references, which tokens act as AND/OR/NOT, and which parentheses nest. A NOT
 * inside the ABAP predicates IS NOT BOUND, IS NOT ASSIGNED and IS NOT INITIAL is not treated as an
 * operator, and a statement's leading keyword and closing dot are stripped before analysis.
 */
package org.solmerio.engine.sourcecode.dataflow.heuristics.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.sourcecode.dataflow.heuristics.ConditionHeuristicBase;
import org.solmerio.engine.sourcecode.dataflow.heuristics.ConditionTreeNode.EOperator;
import org.solmerio.engine.sourcecode.dataflow.heuristics.IDefUseHeuristic;
import org.solmerio.engine.sourcecode.dataflow.utils.tokens.TokenPattern;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class AbapConditionHeuristic extends ConditionHeuristicBase {

	private static final EnumSet<ETokenType> NOT_AS_KEYWORD_TOKENS = EnumSet.of(ETokenType.BOUND, ETokenType.ASSIGNED,
			ETokenType.INITIAL);

	/**
	 * Group 0 marks the variable in forms that are true when it is unset (NOT ASSIGNED, NOT BOUND,
	 * IS INITIAL), and group 1 marks it in forms that are true when it is set; INITIAL is inverted
	 * compared with ASSIGNED and BOUND.
	 */
	private static final TokenPattern NULL_CHECK_PATTERN = new TokenPattern().alternative(

			// <field_symbol> IS NOT ASSIGNED
			new TokenPattern().sequence(AbapPatterns.FIELD_SYMBOL_PATTERN).group(0)
					.sequence(ETokenType.IS, ETokenType.NOT, ETokenType.ASSIGNED),

			// NOT <field_symbol> IS ASSIGNED
			new TokenPattern().sequence(ETokenType.NOT).sequence(AbapPatterns.FIELD_SYMBOL_PATTERN).group(0)
					.sequence(ETokenType.IS, ETokenType.ASSIGNED),

			// <field_symbol> IS ASSIGNED
			new TokenPattern().sequence(AbapPatterns.FIELD_SYMBOL_PATTERN).group(1)
					.sequence(ETokenType.IS, ETokenType.ASSIGNED),
			
			// object IS NOT BOUND
			new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0)
					.sequence(ETokenType.IS, ETokenType.NOT, ETokenType.BOUND),

			// NOT object IS BOUND
			new TokenPattern().sequence(ETokenType.NOT).sequence(ETokenType.IDENTIFIER).group(0)
					.sequence(ETokenType.IS, ETokenType.BOUND),

			// object IS BOUND
			new TokenPattern().sequence(ETokenType.IDENTIFIER).group(1).sequence(ETokenType.IS, ETokenType.BOUND),

			// object IS NOT INITIAL
			new TokenPattern().sequence(ETokenType.IDENTIFIER).group(1)
					.sequence(ETokenType.IS, ETokenType.NOT, ETokenType.INITIAL),

			// NOT object IS INITIAL
			new TokenPattern().sequence(ETokenType.NOT).sequence(ETokenType.IDENTIFIER).group(1)
					.sequence(ETokenType.IS, ETokenType.INITIAL),

			// object IS INITIAL
			new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0)
					.sequence(ETokenType.IS, ETokenType.INITIAL)

	);

	/**
	 * NOT is mapped here too, so whether a NOT token counts as an operator is decided separately
	 * by shouldTreatAsOperator.
	 */
	private static final Map<ETokenType, EOperator> OPERATOR_TOKENS = new EnumMap<>(ETokenType.class);

	static {
		OPERATOR_TOKENS.put(ETokenType.AND, EOperator.AND);
		OPERATOR_TOKENS.put(ETokenType.OR, EOperator.OR);
		OPERATOR_TOKENS.put(ETokenType.NOT, EOperator.NOT);
	}

	/** Constructor. */
	public AbapConditionHeuristic(IDefUseHeuristic defUseHeuristic) {
		super(defUseHeuristic, NULL_CHECK_PATTERN, null, OPERATOR_TOKENS, ETokenType.LPAREN, ETokenType.RPAREN);
	}

	@Override
	protected boolean shouldTreatAsOperator(List<IToken> tokens, int i) {
		// Tokens at either end are always operators; this also keeps the lookups at i - 1 and i +
		// 1 inside the list.
		if (i == 0 || i == tokens.size() - 1) {
			return true;
		}

		if (tokens.get(i - 1).getType() != ETokenType.IS) {
			return true;
		}

		// For example, in "x IS NOT INITIAL" the NOT follows IS and precedes INITIAL, so false is
		// returned and NOT stays part of the predicate.
		return !NOT_AS_KEYWORD_TOKENS.contains(tokens.get(i + 1).getType());
	}

	@Override
	protected List<IToken> filter(List<IToken> tokens) {
		// For "IF x IS INITIAL ." the leading IF keyword and the trailing DOT are dropped, leaving
		// "x IS INITIAL".
		int start = 0;
		if (tokens.size() > 0 && tokens.get(0).getType().getTokenClass() == ETokenClass.KEYWORD) {
			start = 1;
		}
		int end = tokens.size();
		IToken lastToken = CollectionUtils.getLast(tokens);
		if (lastToken != null && lastToken.getType() == ETokenType.DOT) {
			end--;
		}
		return tokens.subList(start, end);
	}

}
