package org.solmerio.engine.controlflowgraph.heuristics.cpp;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.SingleTokenPatternBase;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.lib.commons.collections.Pair;

/** Utilities to ease data flow analysis for C/C++. */
public class CDataflowUtils {

	/** Pattern to recognize integer forms of NULL literals. */
	private static final Pattern NULL_LITERAL_PATTERN = Pattern.compile("0[UL]*", Pattern.CASE_INSENSITIVE);

	/** Matches any NULL value */
	public static final SingleTokenPatternBase NULL_MATCHER = new SingleTokenPatternBase() {
		@Override
		public boolean matchesToken(IToken token) {
			// Matches integer zeros with any U/L suffix in any case (0, 0U, 0ul, 0LL) and any
			// token whose text is NULL in any case. Hex or octal zeros such as 0x0 do not match.
			return (token.getType() == ETokenType.INTEGER_LITERAL
					&& NULL_LITERAL_PATTERN.matcher(token.getText()).matches()) || token.getText().equalsIgnoreCase("NULL");
		}

		@Override
		public String toString() {
			return "NULL";
		}
	};

	/** Matches any NULL value */
	public static final TokenPattern NULL_VALUE_PATTERN = new TokenPattern().alternative(
			// NULL values in parentheses
			new TokenPattern().sequence(ETokenType.LPAREN)
					.optional(ETokenType.LPAREN, ETokenType.VOID, ETokenType.MULT, ETokenType.RPAREN)
					.alternative(ETokenType.NULL_LITERAL, ETokenType.NULL, ETokenType.NULLPTR, NULL_MATCHER)
					.sequence(ETokenType.RPAREN),
			// NULL values without parentheses
			new TokenPattern().optional(ETokenType.LPAREN, ETokenType.VOID, ETokenType.MULT, ETokenType.RPAREN)
					.alternative(ETokenType.NULL_LITERAL, ETokenType.NULL, ETokenType.NULLPTR, NULL_MATCHER));

	/**
	 * Returns <code>true</code> if the given variable is a pointer or address
	 * variable that may modify its value. This is the case when the variable is of
	 * the form <code>char* const var</code> or <code>T&var</code> but not
	 * <code>const char&var</code>.
	 */
	public static boolean isPointerOrAddressParameterWithMutableValue(String variable, ControlFlowGraph cfg) {

		// Only the parameters of the graph's first entity are inspected, so an empty entity list
		// throws.
		CppLanguageFeatureParser languageFeatureParser = LanguageFeatureParser.CPP;
		for (List<IToken> parameterDeclarationTokens : languageFeatureParser
				.getSplitParameterTokens(cfg.getEntities().get(0))) {

			// The first parameter that mentions the variable and has a pointer or reference type
			// decides the result. Other parameters are skipped.
			if (!TokenStreamTextUtils.contains(parameterDeclarationTokens, variable)) {
				continue;
			}

			Pair<List<IToken>, String> modifiersAndType = languageFeatureParser
					.getModifiersAndTypeFromTokens(parameterDeclarationTokens);

			// A null type text counts as neither pointer nor reference.
			if (modifiersAndType.getSecond() != null
					&& (modifiersAndType.getSecond().contains("*") || modifiersAndType.getSecond().contains("&"))) {

				// this covers the const* case
				if (TokenStreamUtils.contains(modifiersAndType.getFirst(), ETokenType.CONST)) {

					// The first const is compared with the first * or &. For "char * const p", *
					// is at 1 and const at 3, giving true. For "const char * p", const is at 0 and
					// * at 2, giving false.
					int constIndex = TokenStreamUtils.firstTokenOfType(parameterDeclarationTokens,
							ETokenType.CONST);
					int pointerIndex = TokenStreamUtils.firstTokenOfType(parameterDeclarationTokens,
							ETokenType.MULT, ETokenType.AND);

					// const* is a const-ptr, *const is a ptr-const
					return pointerIndex < constIndex;
				}

				return true;
			}
		}

		// Also reached for locals and for parameters held by value.
		return false;
	}
}
