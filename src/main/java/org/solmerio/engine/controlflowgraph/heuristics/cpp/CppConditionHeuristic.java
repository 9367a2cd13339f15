package org.solmerio.engine.controlflowgraph.heuristics.cpp;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.controlflowgraph.heuristics.IDefUseHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeConditionHeuristic;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** {@link CLikeConditionHeuristic} for C++. */
public class CppConditionHeuristic extends CLikeConditionHeuristic {

	/**
	 * Group 0 captures an identifier compared with == to a null value (p == NULL, 0 == p). Group 1
	 * captures one checked with !=, compared with > NULL, or used bare (p, *p). The whole
	 * condition must match.
	 */
	private static final TokenPattern CPP_NULL_CHECK_PATTERN = new TokenPattern().beginningOfStream()
			.alternative(
					// check for lhs or rhs NULL equality checks
					new TokenPattern().beginningOfStream()
							.alternative(
									new TokenPattern().sequence(
											IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(0), ETokenType.EQEQ)
											.sequence(CDataflowUtils.NULL_VALUE_PATTERN),
									new TokenPattern().sequence(
											IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1), ETokenType.NOTEQ)
											.sequence(CDataflowUtils.NULL_VALUE_PATTERN),
									new TokenPattern().sequence(CDataflowUtils.NULL_VALUE_PATTERN, ETokenType.EQEQ)
											.sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(0)),
									new TokenPattern().sequence(CDataflowUtils.NULL_VALUE_PATTERN, ETokenType.NOTEQ)
											.sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1)))
							.endOfStream(),
					// check for pointer variable checks
					new TokenPattern().optional(ETokenType.MULT)
							.sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1))
							.sequence(ETokenType.GT, CDataflowUtils.NULL_VALUE_PATTERN),
					new TokenPattern().optional(ETokenType.MULT)
							.sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1)))
			.endOfStream();

	/** Constructor */
	public CppConditionHeuristic(IDefUseHeuristic defUseHeuristic) {
		super(defUseHeuristic, CPP_NULL_CHECK_PATTERN, ETokenType.INSTANCEOF);
	}

	/**
	 * Applies some simple filtering to ignore common idioms in C code on tokens
	 * obtained from shallow entities.
	 */
	@Override
	protected List<IToken> filter(List<IToken> input) {
		// The C++ filters run before the base filter, so the base sees the reduced tokens.
		List<IToken> result = filterBuiltinFunctions(input);
		result = filterTrivialComparisons(result);

		return super.filter(result);
	}

	/**
	 * Filters unnecessary <code>true == (expr)</code> clauses as well as clauses
	 * of the form <code>false == (expr)</code>. The former are reduced to the
	 * expression while the latter are replaced by a negated expression (e.g.
	 * <code>false == (foo)</code> -> <code>!(foo)</code>). Comparisons with
	 * <code>!=</code> are handled the other way round.
	 *
	 * @return A modified list of tokens.
	 */
	private List<IToken> filterTrivialComparisons(List<IToken> input) {
		List<IToken> result = new ArrayList<>(input.size());
		for (int i = 0; i < input.size(); ++i) {
			IToken current = input.get(i);
			boolean isTrue = TokenStreamTextUtils.is(current, ETokenType.BOOLEAN_LITERAL, "true");
			boolean isFalse = TokenStreamTextUtils.is(current, ETokenType.BOOLEAN_LITERAL, "false");
			// This applies only when the literal is directly followed by == and "(". Conditions
			// like "x == true" or "true == x" stay unchanged.
			if ((isTrue || isFalse)
					&& TokenStreamUtils.hasTokenTypeSequence(input, i, ETokenType.BOOLEAN_LITERAL, ETokenType.EQEQ, ETokenType.LPAREN)) {
				// Handle "true == (" or "false == (" by skipping the comparison, negating for false
				if (current.getText().equals("true")) {
					// The literal is dropped, and this increment together with the loop's skips
					// the ==. The "(" is kept, so "true == (a)" becomes "(a)".
					i++;
				} else if (current.getText().equals("false")) {
					// The ! reuses the literal's offsets, so "false == (a)" becomes "!(a)"
					// at the same position.
					result.add(current.newToken(ETokenType.NOT, current.getOffset(), current.getEndOffset(), "!", current.getOriginId()));
					i++;
				}
			} else if ((isTrue || isFalse)
					&& TokenStreamUtils.hasTokenTypeSequence(input, i, ETokenType.BOOLEAN_LITERAL, ETokenType.NOTEQ, ETokenType.LPAREN)) {
				// Handle "true != (" or "false != (" by skipping the comparison, negating for true
				if (current.getText().equals("true")) {
					// "true != (a)" becomes "!(a)". Below, "false != (a)" becomes "(a)".
					result.add(current.newToken(ETokenType.NOT, current.getOffset(), current.getEndOffset(), "!", current.getOriginId()));
					i++;
				} else if (current.getText().equals("false")) {
					i++;
				}
			} else {
				// All other tokens are copied unchanged.
				result.add(current);
			}
		}
		return result;
	}

	/**
	 * Some builtin functions used by compilers like GCC return a boolean, but expect
	 * that value to equal another one. E.g.
	 * <code>__builtin_expect(x == 0, 0)</code>. Here, we remove the
	 * <code>,0</code> as well as the leading <code>__builtin_expect</code>.
	 *
	 * @return A modified list of tokens.
	 */
	private static List<IToken> filterBuiltinFunctions(List<IToken> input) {
		HashSet<String> builtinFunctions = CollectionUtils.asHashSet("__builtin_expect", "__builtin_expect_with_probability");
		// Only the first builtin call in the token list is rewritten.
		int functionCallIndex = TokenStreamTextUtils.findFirst(input, builtinFunctions);
		// A builtin name without a following "(" is left alone.
		if (functionCallIndex == -1 || !TokenStreamUtils.tokenTypesAt(input, functionCallIndex + 1, ETokenType.LPAREN)) {
			return input;
		}

		List<ETokenType> openBrackets = Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACE);
		List<ETokenType> closedBrackets = Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACE);

		// Find the index of the token starting the second parameter
		int startOfSecondParameterIndex = TokenStreamUtils.findFirstTopLevel(input, functionCallIndex + 2, EnumSet.of(ETokenType.COMMA),
				openBrackets, closedBrackets);
		// Commas nested inside parentheses or braces are ignored. Without a top-level comma the
		// input is returned unchanged.
		if (startOfSecondParameterIndex == -1) {
			return input;
		}

		// Find the index of the token ending the function call, i.e., the closing
		// parenthesis of the function call
		int endOfParametersIndex = TokenStreamUtils.findFirstTopLevel(input, startOfSecondParameterIndex, EnumSet.of(ETokenType.RPAREN), openBrackets,
				closedBrackets);
		if (endOfParametersIndex == -1) {
			return input;
		}

		// Copy the input and filter the second parameter and the function call
		List<IToken> result = new ArrayList<>(input);
		// For "__builtin_expect ( x == 0 , 0 )", the comma is at 5 and ")" at 7. The exclusive end
		// keeps ")", leaving "( x == 0 )". The later range is cleared before the name is removed,
		// because removing index 0 first would shift these indices.
		result.subList(startOfSecondParameterIndex, endOfParametersIndex).clear();
		result.remove(functionCallIndex);
		return result;
	}
}
