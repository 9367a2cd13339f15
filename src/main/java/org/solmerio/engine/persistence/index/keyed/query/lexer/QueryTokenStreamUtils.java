package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for objects that contain {@link QueryToken}. */
public final class QueryTokenStreamUtils {

	/**
	 * Checks whether a comparison starts at the token at {@code index}. Illustration with {@code |} marking
	 * the index: (lhs=1 and rhs=2)|etc. This means that in surrounding context a comparison must be expected. This is
	 * needed because of user comfort to allow parentheses around comparisons. This leads to the fact that a
	 * comparison may be terminated by a parenthesis instead of an and/or.
	 * 
	 * @param index index of first token in the comparison
	 */
	public static boolean startsComparison(List<QueryToken> tokens, int index) {
		// The first token always starts a comparison, since nothing precedes it.
		if (index == 0) {
			return true;
		}
		EQueryTokenType precedingType = tokens.get(index - 1).getType();
		if (precedingType == EQueryTokenType.PAREN_OPEN) {
			// A parenthesis after a literal or issue query opens an argument list, as in f(x); any
			// other parenthesis groups a comparison.
			return !opensArgumentList(tokens, index - 1);
		} else {
			// every other token precedes a filter comparison or the start of the filter expression
			return precedingType == EQueryTokenType.AND || precedingType == EQueryTokenType.OR
					|| precedingType == EQueryTokenType.NOT;
		}
	}

	/**
	 * Check if a opening parenthesis opens an argument list instead of parenthesizing an comparison.
	 * 
	 * @param parenOpenIndex index of an opening parenthesis ({@link EQueryTokenType#PAREN_OPEN})
	 */
	private static boolean opensArgumentList(List<QueryToken> tokens, int parenOpenIndex) {
		// A parenthesis at index zero has nothing before it, so it cannot open an argument list.
		if (parenOpenIndex == 0) {
			return false;
		}
		EQueryTokenType precedingType = tokens.get(parenOpenIndex - 1).getType();
		return precedingType == EQueryTokenType.LITERAL || precedingType == EQueryTokenType.ISSUE_QUERY;
	}

	/** Private constructor */
	private QueryTokenStreamUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
