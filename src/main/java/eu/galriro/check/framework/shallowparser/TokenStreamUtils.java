package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.IntPredicate;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for searching and splitting token lists by token types.
 * Indices are indices in the given list; methods that search return -1 if
 * nothing is found. End indices are exclusive.
 */
public final class TokenStreamUtils {

	/** Not instantiable. */
	private TokenStreamUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the index of the first token of one of the given types, or -1. */
	public static int firstTokenOfType(List<IToken> tokens, ETokenType... types) {
		return firstTokenOfType(tokens, 0, types);
	}

	/** Returns the index of the first token of one of the given types at or after the start index, or -1. */
	public static int firstTokenOfType(List<IToken> tokens, int startIndex, ETokenType... types) {
		return firstTokenOfType(tokens, startIndex, tokens.size(), types);
	}

	/** Returns the index of the first token of one of the given types in the given range, or -1. */
	public static int firstTokenOfType(List<IToken> tokens, int startIndex, int endIndex, ETokenType... types) {
		Set<ETokenType> typeSet = toSet(types);
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			if (typeSet.contains(tokens.get(i).getType())) {
				return i;
			}
		}
		return -1;
	}

	/** Same as {@link #firstTokenOfType(List, ETokenType...)}. */
	public static int firstTokenMatching(List<IToken> tokens, ETokenType... types) {
		return firstTokenOfType(tokens, types);
	}

	/** Same as {@link #firstTokenOfType(List, int, ETokenType...)}. */
	public static int firstTokenMatching(List<IToken> tokens, int startIndex, ETokenType... types) {
		return firstTokenOfType(tokens, startIndex, types);
	}

	/** Same as {@link #firstTokenOfType(List, int, int, ETokenType...)}. */
	public static int firstTokenMatching(List<IToken> tokens, int startIndex, int endIndex, ETokenType... types) {
		return firstTokenOfType(tokens, startIndex, endIndex, types);
	}

	/** Returns the index of the last token of one of the given types, or -1. */
	public static int lastTokenOfType(List<IToken> tokens, ETokenType... types) {
		return lastTokenOfType(tokens, 0, tokens.size(), types);
	}

	/** Returns the index of the last token of one of the given types in the given range, or -1. */
	public static int lastTokenOfType(List<IToken> tokens, int startIndex, int endIndex, ETokenType... types) {
		Set<ETokenType> typeSet = toSet(types);
		for (int i = Math.min(endIndex, tokens.size()) - 1; i >= Math.max(0, startIndex); i--) {
			if (typeSet.contains(tokens.get(i).getType())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the first token at or after the start index for which
	 * the predicate (on the index and the tokens) holds, or -1.
	 */
	public static int firstTokenMatchingIndexPredicate(List<IToken> tokens, int startIndex,
			BiPredicate<Integer, List<IToken>> predicate) {
		for (int i = Math.max(0, startIndex); i < tokens.size(); i++) {
			if (predicate.test(i, tokens)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns whether the predicate (on the index and the tokens) holds for any token. */
	public static boolean containsTokenIndexPredicate(List<IToken> tokens,
			BiPredicate<Integer, List<IToken>> predicate) {
		return firstTokenMatchingIndexPredicate(tokens, 0, predicate) != -1;
	}

	/**
	 * Returns the index of the last token at or after the start index for which
	 * the predicate (on the index and the tokens) holds, or -1.
	 */
	public static int lastTokenMatchingIndexPredicate(List<IToken> tokens, int startIndex,
			BiPredicate<Integer, List<IToken>> predicate) {
		for (int i = tokens.size() - 1; i >= Math.max(0, startIndex); i--) {
			if (predicate.test(i, tokens)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns whether the tokens have exactly the given types, in this order. */
	public static boolean hasTypes(List<IToken> tokens, ETokenType... types) {
		return tokens.size() == types.length && hasTokenTypeSequence(tokens, 0, types);
	}

	/** Returns whether the tokens starting at the given index have the given types in sequence. */
	public static boolean hasTokenTypeSequence(List<IToken> tokens, int startIndex, ETokenType... sequence) {
		if (startIndex < 0 || startIndex + sequence.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < sequence.length; i++) {
			if (tokens.get(startIndex + i).getType() != sequence[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the index of the first occurrence of the type sequence that starts at or after the start
	 * index and ends before the end index, or -1.
	 */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int startIndex, int endIndex,
			ETokenType... sequence) {
		for (int i = Math.max(0, startIndex); i + sequence.length <= Math.min(endIndex, tokens.size()); i++) {
			if (hasTokenTypeSequence(tokens, i, sequence)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns whether the tokens starting at the index have the given types in this order. */
	public static boolean tokenTypesAt(List<IToken> tokens, int index, ETokenType... types) {
		return hasTokenTypeSequence(tokens, index, types);
	}

	/** Returns the index of the first occurrence of the type sequence at or after the start index, or -1. */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int startIndex, ETokenType... sequence) {
		for (int i = Math.max(0, startIndex); i + sequence.length <= tokens.size(); i++) {
			if (hasTokenTypeSequence(tokens, i, sequence)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the start indices of all occurrences of the type sequence at or after the start index. */
	public static List<Integer> firstTokenOfTypeSequences(List<IToken> tokens, int startIndex,
			ETokenType... sequence) {
		return allStartingIndicesOfTypeSequence(tokens, startIndex, tokens.size(), sequence);
	}

	/**
	 * Returns the start indices of all occurrences of the type sequence that start in the given range (end index
	 * exclusive); an occurrence may run past the end index. So an end index of the size or of the last index of the
	 * tokens finds every occurrence of a sequence of two or more tokens, the one at the end of the tokens included.
	 */
	public static List<Integer> allStartingIndicesOfTypeSequence(List<IToken> tokens, int startIndex, int endIndex,
			ETokenType... sequence) {
		List<Integer> result = new ArrayList<>();
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			if (hasTokenTypeSequence(tokens, i, sequence)) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns whether the tokens contain the type sequence. */
	public static boolean containsSequence(List<IToken> tokens, ETokenType... sequence) {
		return containsSequence(tokens, 0, tokens.size(), sequence);
	}

	/** Returns whether the tokens contain the type sequence starting in the given range (end index exclusive). */
	public static boolean containsSequence(List<IToken> tokens, int startIndex, int endIndex,
			ETokenType... sequence) {
		return !allStartingIndicesOfTypeSequence(tokens, startIndex, endIndex, sequence).isEmpty();
	}

	/** Returns whether the tokens start with the given types. */
	public static boolean startsWith(List<IToken> tokens, ETokenType... types) {
		return hasTokenTypeSequence(tokens, 0, types);
	}

	/** Returns whether the tokens end with the given types. */
	public static boolean endsWith(List<IToken> tokens, ETokenType... types) {
		return hasTokenTypeSequence(tokens, tokens.size() - types.length, types);
	}

	/** Returns whether a token of one of the given types is present. */
	public static boolean contains(List<IToken> tokens, ETokenType... types) {
		return firstTokenOfType(tokens, types) >= 0;
	}

	/** Returns whether a token of one of the given types is present in the given range. */
	public static boolean contains(List<IToken> tokens, int startIndex, int endIndex, ETokenType... types) {
		return firstTokenOfType(tokens, startIndex, endIndex, types) >= 0;
	}

	/** Returns whether a token of one of the given types is present. */
	public static boolean containsAny(List<IToken> tokens, ETokenType... types) {
		return contains(tokens, types);
	}

	/** Returns whether a token of one of the given types is present. */
	public static boolean containsAny(List<IToken> tokens, Collection<ETokenType> types) {
		return contains(tokens, types.toArray(new ETokenType[0]));
	}

	/** Returns whether a token of one of the given types is present in the given range. */
	public static boolean containsAny(List<IToken> tokens, int startIndex, int endIndex, ETokenType... types) {
		return contains(tokens, startIndex, endIndex, types);
	}

	/** Returns whether tokens of all given types are present. */
	public static boolean containsAll(List<IToken> tokens, ETokenType... types) {
		for (ETokenType type : types) {
			if (!contains(tokens, type)) {
				return false;
			}
		}
		return true;
	}

	/** Returns the number of tokens of the given type. */
	public static int count(List<IToken> tokens, ETokenType type) {
		int count = 0;
		for (IToken token : tokens) {
			if (token.getType() == type) {
				count++;
			}
		}
		return count;
	}

	/** Returns the number of tokens of the given type outside the nesting of the given open/close types. */
	public static int countWithoutNesting(List<IToken> tokens, ETokenType type, ETokenType open, ETokenType close) {
		int count = 0;
		int depth = 0;
		for (IToken token : tokens) {
			if (token.getType() == open) {
				depth++;
			} else if (token.getType() == close) {
				depth = Math.max(0, depth - 1);
			} else if (token.getType() == type && depth == 0) {
				count++;
			}
		}
		return count;
	}

	/** Returns the indices of all tokens of one of the given types. */
	public static List<Integer> findAll(List<IToken> tokens, Set<ETokenType> types) {
		return findAll(tokens, 0, tokens.size(), types);
	}

	/** Returns the indices of all tokens of one of the given types within the given range. */
	public static List<Integer> findAll(List<IToken> tokens, int startIndex, int endIndex, Set<ETokenType> types) {
		List<Integer> result = new ArrayList<>();
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			if (types.contains(tokens.get(i).getType())) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns all tokens of one of the given types. */
	public static List<IToken> findAllTokens(List<IToken> tokens, Set<ETokenType> types) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			if (types.contains(token.getType())) {
				result.add(token);
			}
		}
		return result;
	}

	/** Returns the texts of all tokens of one of the given types. */
	public static List<String> getTokenTextsByType(List<IToken> tokens, ETokenType... types) {
		Set<ETokenType> typeSet = toSet(types);
		List<String> result = new ArrayList<>();
		for (IToken token : tokens) {
			if (typeSet.contains(token.getType())) {
				result.add(token.getText());
			}
		}
		return result;
	}

	/** Returns the first token of one of the given types with the given text, or null. */
	public static IToken getTokenByTypeAndText(List<IToken> tokens, String text, Set<ETokenType> types) {
		for (IToken token : tokens) {
			if (types.contains(token.getType()) && token.getText().equals(text)) {
				return token;
			}
		}
		return null;
	}

	/** Returns the index of the token starting at the given offset, or -1. */
	public static int indexOfByOffset(List<IToken> tokens, int offset) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getOffset() == offset) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the tokens that lie completely within the given offsets (end exclusive). */
	public static List<IToken> getTokensBetween(List<IToken> tokens, int startOffset, int endOffset) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getOffset() >= startOffset && token.getEndOffset() <= endOffset) {
				result.add(token);
			}
		}
		return result;
	}

	/** Returns the language of the tokens (of the first token), or null for an empty list. */
	public static ELanguage getLanguage(List<IToken> tokens) {
		if (tokens.isEmpty()) {
			return null;
		}
		return tokens.get(0).getLanguage();
	}

	/**
	 * Returns the index of the closing token that matches an opening token
	 * before the start index (the start index is the index after the opening
	 * token), or -1.
	 */
	public static int findMatchingClosingToken(List<IToken> tokens, int startIndex, ETokenType openType,
			ETokenType closeType) {
		return findMatchingClosingToken(tokens, startIndex, EnumSet.of(openType), EnumSet.of(closeType));
	}

	/**
	 * Returns the index of the closing token that matches an opening token
	 * before the start index, for several kinds of opening and closing tokens,
	 * or -1.
	 */
	public static int findMatchingClosingToken(List<IToken> tokens, int startIndex,
			Collection<ETokenType> openTypes, Collection<ETokenType> closeTypes) {
		int depth = 1;
		for (int i = Math.max(0, startIndex); i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (openTypes.contains(type)) {
				depth++;
			} else if (closeTypes.contains(type)) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the opening token that matches a closing token after
	 * the start index (the start index is the index before the closing token),
	 * or -1.
	 */
	public static int findMatchingOpeningToken(List<IToken> tokens, int startIndex, ETokenType openType,
			ETokenType closeType) {
		int depth = 1;
		for (int i = Math.min(startIndex, tokens.size() - 1); i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (type == closeType) {
				depth++;
			} else if (type == openType) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the first token of one of the target types at or
	 * after the start index that is not nested in the given opening and closing
	 * types, or -1.
	 */
	public static int findFirstTopLevel(List<IToken> tokens, int startIndex, Collection<ETokenType> targetTypes,
			List<ETokenType> openTypes, List<ETokenType> closeTypes) {
		int depth = 0;
		for (int i = Math.max(0, startIndex); i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (depth == 0 && targetTypes.contains(type)) {
				return i;
			}
			if (openTypes.contains(type)) {
				depth++;
			} else if (closeTypes.contains(type)) {
				depth--;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the first token matched by the matcher that is not nested in the given
	 * opening and closing types, or -1.
	 */
	public static int findFirstTopLevel(List<IToken> tokens, ITokenMatcher matcher, List<ETokenType> openTypes,
			List<ETokenType> closeTypes) {
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (depth == 0 && matcher.matches(tokens.get(i))) {
				return i;
			}
			if (openTypes.contains(type)) {
				depth++;
			} else if (closeTypes.contains(type)) {
				depth--;
			}
		}
		return -1;
	}

	/**
	 * Returns the first index at or after the start index for which the predicate holds and whose
	 * token is not nested in the given opening and closing types, or -1. Nesting is counted from the
	 * start index; a closing token that closes a nesting opened before the start index is skipped, so
	 * the search continues behind it.
	 */
	public static int findFirstTopLevelWithIndexPredicate(List<IToken> tokens, int startIndex,
			IntPredicate indexPredicate, List<ETokenType> openTypes, List<ETokenType> closeTypes) {
		int depth = 0;
		for (int i = Math.max(0, startIndex); i < tokens.size(); i++) {
			if (depth == 0 && indexPredicate.test(i)) {
				return i;
			}
			ETokenType type = tokens.get(i).getType();
			if (openTypes.contains(type)) {
				depth++;
			} else if (closeTypes.contains(type)) {
				depth = Math.max(0, depth - 1);
			}
		}
		return -1;
	}

	/** Same as {@link #findFirstTopLevel(List, int, Collection, List, List)} with one target type. */
	public static int findFirstTopLevel(List<IToken> tokens, int startIndex, ETokenType targetType,
			List<ETokenType> openTypes, List<ETokenType> closeTypes) {
		return findFirstTopLevel(tokens, startIndex, EnumSet.of(targetType), openTypes, closeTypes);
	}

	/** Splits the tokens at tokens of the given types (which are dropped). */
	public static List<List<IToken>> split(List<IToken> tokens, ETokenType... separators) {
		Set<ETokenType> separatorSet = toSet(separators);
		List<List<IToken>> result = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < tokens.size(); i++) {
			if (separatorSet.contains(tokens.get(i).getType())) {
				result.add(tokens.subList(start, i));
				start = i + 1;
			}
		}
		result.add(tokens.subList(start, tokens.size()));
		return result;
	}

	/**
	 * Splits the tokens at tokens of the separator type that are not nested in
	 * the opening and closing type (separators are dropped).
	 */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, ETokenType separator, ETokenType open,
			ETokenType close) {
		return splitWithNesting(tokens, separator, List.of(open), List.of(close));
	}

	/**
	 * Splits the tokens at tokens of the separator type that are not nested in
	 * any of the opening and closing types (separators are dropped).
	 */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, ETokenType separator,
			Collection<ETokenType> openTypes, Collection<ETokenType> closeTypes) {
		List<List<IToken>> result = new ArrayList<>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (openTypes.contains(type)) {
				depth++;
			} else if (closeTypes.contains(type)) {
				depth--;
			} else if (type == separator && depth == 0) {
				result.add(tokens.subList(start, i));
				start = i + 1;
			}
		}
		result.add(tokens.subList(start, tokens.size()));
		return result;
	}

	/**
	 * Returns the tokens between the first token of the start type and the next
	 * token of the end type after it (both excluded). Returns an empty list if
	 * there is no start token, and all tokens after the start token if there is
	 * no end token.
	 */
	public static List<IToken> tokensBetween(List<IToken> tokens, ETokenType startType, ETokenType endType) {
		int start = firstTokenOfType(tokens, startType);
		if (start < 0) {
			return new ArrayList<>();
		}
		int end = firstTokenOfType(tokens, start + 1, endType);
		if (end < 0) {
			end = tokens.size();
		}
		return tokens.subList(start + 1, end);
	}

	/**
	 * Returns the tokens between the first opening token and its matching
	 * closing token (both excluded), or an empty list.
	 */
	public static List<IToken> tokensBetweenWithNesting(List<IToken> tokens, ETokenType open, ETokenType close) {
		return tokensBetweenWithNesting(tokens, 0, open, close);
	}

	/**
	 * Returns the tokens between the first opening token at or after the start
	 * index and its matching closing token (both excluded), or an empty list.
	 */
	public static List<IToken> tokensBetweenWithNesting(List<IToken> tokens, int startIndex, ETokenType open,
			ETokenType close) {
		int start = firstTokenOfType(tokens, startIndex, open);
		if (start < 0) {
			return new ArrayList<>();
		}
		int end = findMatchingClosingToken(tokens, start + 1, open, close);
		if (end < 0) {
			end = tokens.size();
		}
		return tokens.subList(start + 1, end);
	}

	/** Returns the tokens without the first one if it has one of the given types. */
	public static List<IToken> removeAtFront(List<IToken> tokens, ETokenType... types) {
		if (!tokens.isEmpty() && toSet(types).contains(tokens.get(0).getType())) {
			return tokens.subList(1, tokens.size());
		}
		return tokens;
	}

	/** Returns the tokens without the last one if it has one of the given types. */
	public static List<IToken> removeAtEnd(List<IToken> tokens, ETokenType... types) {
		if (!tokens.isEmpty() && toSet(types).contains(tokens.get(tokens.size() - 1).getType())) {
			return tokens.subList(0, tokens.size() - 1);
		}
		return tokens;
	}

	/** Returns the given types as a set. */
	private static Set<ETokenType> toSet(ETokenType... types) {
		EnumSet<ETokenType> result = EnumSet.noneOf(ETokenType.class);
		result.addAll(Arrays.asList(types));
		return result;
	}
}
