/*
 * A token matcher that rejects every token, shared as one instance; ITokenMatcher.any() negates it
 * to get a matcher that accepts every token.
 */
package eu.galriro.check.framework.matcher;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Matcher that never matches any symbol.
 */
/* package */ class NeverMatcher implements ITokenMatcher {
	protected static final NeverMatcher INSTANCE = new NeverMatcher();

	private NeverMatcher() {
	}

	@Override
	public boolean matches(IToken token) {
		return false;
	}

	@Override
	public String humanReadable() {
		return "<never>";
	}
}
