/*
 * Combines several token matchers into one that accepts a token only when every one of them
 * accepts it. It checks them in list order and stops at the first rejection.
 */
package eu.galriro.check.framework.matcher;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * {@link ITokenMatcher} that matches if all of the registered matchers match.
 */
/* package */ class AndTokenMatcher implements ITokenMatcher {

	private final List<ITokenMatcher> matchers;

	public AndTokenMatcher(Collection<? extends ITokenMatcher> matchers) {
		Objects.requireNonNull(matchers, "matchers");
		if (matchers.isEmpty()) {
			throw new IllegalArgumentException("matchers must not be empty");
		}
		// The input is copied, so later changes to the caller's collection do not change this
		// matcher.
		this.matchers = new ArrayList<>(matchers);
	}

	@Override
	public boolean matches(IToken token) {
		for (ITokenMatcher matcher : matchers) {
			if (!matcher.matches(token)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public ITokenMatcher and(ITokenMatcher... further) {
		// Appends the further matchers to this flat list instead of nesting, so (a && b).and(c)
		// becomes (a && b && c).
		return ITokenMatcher.and(Stream.concat(matchers.stream(), Arrays.stream(further)).toList());
	}

	@Override
	public String humanReadable() {
		return matchers.stream().map(ITokenMatcher::humanReadable).collect(Collectors.joining(" && ", "(", ")"));
	}
}
