package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

/**
 * A cursor over a list of tokens for hand-written parsers: it consumes tokens by type from the
 * current position on. The position is an index into the whole list, so it may start behind the
 * list's beginning, and the tokens before the start count as consumed (e.g. for
 * {@link #previousTokenTypeIs(ETokenType)}).
 */
public class TokenStreamParser {

	/** The tokens. */
	private final List<IToken> tokens;

	/** The index of the current token. */
	private int position;

	/** Creates a parser whose current token is the one at the start index. */
	public TokenStreamParser(List<IToken> tokens, int startIndex) {
		this.tokens = tokens;
		this.position = startIndex;
	}

	/** Returns whether all tokens are consumed. */
	public boolean isDone() {
		return position >= tokens.size();
	}

	/** Returns the number of tokens before the current one, i.e. the index of the current token. */
	public int getConsumedTokenCount() {
		return position;
	}

	/** Returns the type of the current token, or null if all tokens are consumed. */
	public ETokenType currentType() {
		if (isDone()) {
			return null;
		}
		return tokens.get(position).getType();
	}

	/** Returns the text of the current token, or null if all tokens are consumed. */
	public String currentText() {
		if (isDone()) {
			return null;
		}
		return tokens.get(position).getText();
	}

	/** Returns whether the current token has one of the given types (false if all tokens are consumed). */
	public boolean isAnyOf(Collection<ETokenType> types) {
		return !isDone() && types.contains(currentType());
	}

	/** Returns whether the token before the current one has the given type (false at the beginning). */
	public boolean previousTokenTypeIs(ETokenType type) {
		return position > 0 && position <= tokens.size() && tokens.get(position - 1).getType() == type;
	}

	/** Returns whether the tokens from the current one on start with the given types. */
	public boolean continuesWithSequence(ETokenType... types) {
		if (position + types.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (tokens.get(position + i).getType() != types[i]) {
				return false;
			}
		}
		return true;
	}

	/** Consumes the current token if it has the given type and returns it. */
	public Optional<IToken> consumeOneOrZeroOf(ETokenType type) {
		return consumeOneOrZeroOf(EnumSet.of(type));
	}

	/** Consumes the current token if it has one of the given types and returns it. */
	public Optional<IToken> consumeOneOrZeroOf(Collection<ETokenType> types) {
		if (!isAnyOf(types)) {
			return Optional.empty();
		}
		return Optional.of(tokens.get(position++));
	}

	/** Consumes all tokens from the current one on as long as they have one of the given types. */
	public List<IToken> consumeAnyOf(Collection<ETokenType> types) {
		List<IToken> consumed = new ArrayList<>();
		while (isAnyOf(types)) {
			consumed.add(tokens.get(position++));
		}
		return consumed;
	}

	/** Consumes all tokens from the current one on up to (excluding) the first one of the given types. */
	public List<IToken> consumeAnyExcept(Collection<ETokenType> types) {
		List<IToken> consumed = new ArrayList<>();
		while (!isDone() && !types.contains(currentType())) {
			consumed.add(tokens.get(position++));
		}
		return consumed;
	}

	/**
	 * Consumes tokens that alternately have one of the first and one of the second types, starting
	 * with the first types, as long as they do (e.g. <code>:: a :: b</code>).
	 */
	public List<IToken> consumeAlternating(Collection<ETokenType> firstTypes, Collection<ETokenType> secondTypes) {
		List<IToken> consumed = new ArrayList<>();
		boolean expectFirst = true;
		while (isAnyOf(expectFirst ? firstTypes : secondTypes)) {
			consumed.add(tokens.get(position++));
			expectFirst = !expectFirst;
		}
		return consumed;
	}

	/**
	 * Skips the tokens up to the next occurrence of the sequence of types, which stays unconsumed. If
	 * the sequence does not occur, all tokens are consumed.
	 */
	public void skipToSequence(ETokenType... types) {
		while (!isDone() && !continuesWithSequence(types)) {
			position++;
		}
	}

	/**
	 * Skips a balanced group that starts at the current token with the opening type and ends with the
	 * matching closing type; nested groups of the same types are skipped as a whole, and all other
	 * tokens in the group must have one of the allowed types. Returns whether a complete group was
	 * skipped, with the skipped tokens (including the opening and closing tokens). If the current
	 * token is no opening token, nothing is consumed. If the group is not closed or contains a token
	 * that is not allowed, the tokens up to the end or up to that token remain consumed.
	 */
	public Pair<Boolean, List<IToken>> skipBalanced(ETokenType openType, ETokenType closeType,
			Set<ETokenType> allowedTypes) {
		if (currentType() != openType) {
			return new Pair<>(false, Collections.emptyList());
		}
		List<IToken> skipped = new ArrayList<>();
		int depth = 0;
		while (!isDone()) {
			ETokenType type = currentType();
			if (type == openType) {
				depth++;
			} else if (type == closeType) {
				depth--;
			} else if (!allowedTypes.contains(type)) {
				return new Pair<>(false, skipped);
			}
			skipped.add(tokens.get(position++));
			if (depth == 0) {
				return new Pair<>(true, skipped);
			}
		}
		return new Pair<>(false, skipped);
	}

	/**
	 * Skips a balanced group of parentheses starting at the current token, see
	 * {@link #skipBalanced(ETokenType, ETokenType, Set)}; any token may stand in it.
	 */
	public Pair<Boolean, List<IToken>> skipBalancedParentheses() {
		return skipBalanced(ETokenType.LPAREN, ETokenType.RPAREN, EnumSet.allOf(ETokenType.class));
	}
}
