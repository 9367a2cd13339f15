package eu.galriro.check.framework.matcher;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Objects;

/** The matcher matches exactly if the given {@link ITokenMatcher} does not */
class NegatedTokenMatcher implements ITokenMatcher {

	/** The original matcher. Must be non-null. */
	private final ITokenMatcher original;

	public NegatedTokenMatcher(ITokenMatcher original) {
		this.original = Objects.requireNonNull(original, "original");
	}

	@Override
	public boolean matches(IToken token) {
		return !original.matches(token);
	}

	@Override
	public ITokenMatcher negated() {
		// Double negation returns the wrapped matcher instead of nesting a second negation.
		return original;
	}

	@Override
	public String humanReadable() {
		return "!" + original.humanReadable();
	}
}
