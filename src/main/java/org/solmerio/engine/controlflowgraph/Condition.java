package org.solmerio.engine.controlflowgraph;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * A branch condition given by its tokens, together with what it guarantees about variables: which
 * variables are null and which are not null when the condition holds and when it does not hold.
 */
public class Condition {

	/** The tokens of the condition. */
	private List<IToken> tokens;

	/** The variables that are null when the condition holds. */
	private final Set<String> nullIfTrue = new LinkedHashSet<>();

	/** The variables that are not null when the condition holds. */
	private final Set<String> nonNullIfTrue = new LinkedHashSet<>();

	/** The variables that are null when the condition does not hold. */
	private final Set<String> nullIfFalse = new LinkedHashSet<>();

	/** The variables that are not null when the condition does not hold. */
	private final Set<String> nonNullIfFalse = new LinkedHashSet<>();

	/** Constructor. */
	public Condition(List<IToken> tokens) {
		this.tokens = new ArrayList<>(tokens);
	}

	/** Returns the tokens of the condition. */
	public UnmodifiableList<IToken> getTokens() {
		return CollectionUtils.asUnmodifiable(tokens);
	}

	/**
	 * Removes parentheses that enclose the whole condition, repeatedly, so that
	 * <code>((a &amp;&amp; b))</code> becomes <code>a &amp;&amp; b</code>, while
	 * <code>(a) &amp;&amp; (b)</code> stays as it is.
	 */
	public void cleanupParentheses() {
		while (tokens.size() >= 2 && tokens.get(0).getType() == ETokenType.LPAREN
				&& TokenStreamUtils.findMatchingClosingToken(tokens, 1, ETokenType.LPAREN,
						ETokenType.RPAREN) == tokens.size() - 1) {
			tokens = new ArrayList<>(tokens.subList(1, tokens.size() - 1));
		}
	}

	/** Returns the variables that are null when the condition has the given outcome. */
	public UnmodifiableSet<String> getNullVariables(boolean outcome) {
		return CollectionUtils.asUnmodifiable(outcome ? nullIfTrue : nullIfFalse);
	}

	/** Returns the variables that are not null when the condition has the given outcome. */
	public UnmodifiableSet<String> getNonNullVariables(boolean outcome) {
		return CollectionUtils.asUnmodifiable(outcome ? nonNullIfTrue : nonNullIfFalse);
	}

	/** Records the variables that are null and not null when the condition has the given outcome. */
	public void addGuards(boolean outcome, Set<String> nullVariables, Set<String> nonNullVariables) {
		(outcome ? nullIfTrue : nullIfFalse).addAll(nullVariables);
		(outcome ? nonNullIfTrue : nonNullIfFalse).addAll(nonNullVariables);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return TokenStreamTextUtils.concatTokenTexts(tokens, " ");
	}
}
