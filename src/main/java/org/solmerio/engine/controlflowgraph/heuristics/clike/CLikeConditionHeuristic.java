package org.solmerio.engine.controlflowgraph.heuristics.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.controlflowgraph.heuristics.ConditionHeuristicBase;
import org.solmerio.engine.controlflowgraph.heuristics.ConditionTreeNode.EOperator;
import org.solmerio.engine.controlflowgraph.heuristics.IDefUseHeuristic;

/**
 * Condition heuristic for C-like languages: conditions are combined with <code>&amp;&amp;</code>,
 * <code>||</code> and <code>!</code>, and a type check (e.g. <code>x instanceof T</code>) implies that
 * the variable is not null.
 */
public class CLikeConditionHeuristic extends ConditionHeuristicBase {

	/** Creates a pattern that matches a variable name and puts it into the given group. */
	protected static final Function<Integer, TokenPattern> IDENTIFIER_MATCHING_PATTERN_IN_GROUP = group -> new TokenPattern()
			.sequence(ETokenType.IDENTIFIER).group(group);

	/** The null literal. */
	private static final Set<ETokenType> NULL_LITERALS = EnumSet.of(ETokenType.NULL_LITERAL, ETokenType.NULL);

	/** Matches comparisons of a variable with the null literal (in either order). */
	public static final TokenPattern NULL_CHECK_PATTERN = new TokenPattern().beginningOfStream()
			.alternative(
					new TokenPattern().sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(0), ETokenType.EQEQ,
							NULL_LITERALS),
					new TokenPattern().sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1), ETokenType.NOTEQ,
							NULL_LITERALS),
					new TokenPattern().sequence(NULL_LITERALS, ETokenType.EQEQ,
							IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(0)),
					new TokenPattern().sequence(NULL_LITERALS, ETokenType.NOTEQ,
							IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1)))
			.endOfStream();

	/** The logical operators. */
	private static final Map<ETokenType, EOperator> OPERATORS = new EnumMap<>(ETokenType.class);

	static {
		OPERATORS.put(ETokenType.ANDAND, EOperator.AND);
		OPERATORS.put(ETokenType.OROR, EOperator.OR);
		OPERATORS.put(ETokenType.NOT, EOperator.NOT);
	}

	/** The keywords that may precede the parenthesized condition in a condition node. */
	private static final Set<ETokenType> CONDITION_KEYWORDS = EnumSet.of(ETokenType.IF, ETokenType.ELSE,
			ETokenType.WHILE, ETokenType.DO);

	/**
	 * Constructor.
	 *
	 * @param typeCheckToken
	 *            the operator of type checks (e.g. <code>instanceof</code>), or null
	 */
	public CLikeConditionHeuristic(IDefUseHeuristic defUseHeuristic, TokenPattern nullCheckPattern,
			ETokenType typeCheckToken) {
		super(defUseHeuristic, nullCheckPattern, createTypeCheckPattern(typeCheckToken), OPERATORS, ETokenType.LPAREN,
				ETokenType.RPAREN);
	}

	/** Creates the pattern for <code>x instanceof T</code> with x in group 1, or null. */
	private static TokenPattern createTypeCheckPattern(ETokenType typeCheckToken) {
		if (typeCheckToken == null) {
			return null;
		}
		return new TokenPattern().beginningOfStream().sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1),
				typeCheckToken);
	}

	/** Drops the leading keywords (if, else, while) and the parentheses around the condition. */
	@Override
	protected List<IToken> filter(List<IToken> input) {
		int start = 0;
		while (start < input.size() && CONDITION_KEYWORDS.contains(input.get(start).getType())) {
			start++;
		}
		List<IToken> tokens = input.subList(start, input.size());
		if (start > 0 && !tokens.isEmpty() && tokens.get(0).getType() == ETokenType.LPAREN) {
			int close = TokenStreamUtils.findMatchingClosingToken(tokens, 1, ETokenType.LPAREN, ETokenType.RPAREN);
			if (close > 0) {
				return tokens.subList(1, close);
			}
		}
		return tokens;
	}
}
