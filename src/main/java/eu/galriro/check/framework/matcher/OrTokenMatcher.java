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
 * {@link ITokenMatcher} that matches if any of the registered matchers match.
 */
/* package */ class OrTokenMatcher implements ITokenMatcher {

	/** At least one of these matchers must match. Must not be empty. */
	private final List<ITokenMatcher> matchers;

	public OrTokenMatcher(Collection<? extends ITokenMatcher> matchers) {
		Objects.requireNonNull(matchers, "matchers");
		if (matchers.isEmpty()) {
			// The constructor rejects an empty list, because an OR over no matchers would never
			// match.
			throw new IllegalArgumentException("matchers must not be empty");
		}
		// Copied, so later changes to the caller's collection do not alter this matcher.
		this.matchers = new ArrayList<>(matchers);
	}

	@Override
	public boolean matches(IToken token) {
		for (ITokenMatcher matcher : matchers) {
			if (matcher.matches(token)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ITokenMatcher or(ITokenMatcher... further) {
		// Appends to the flat list instead of nesting another OR.
		return ITokenMatcher.or(Stream.concat(matchers.stream(), Arrays.stream(further)).toList());
	}

	@Override
	public String humanReadable() {
		return matchers.stream().map(ITokenMatcher::humanReadable).collect(Collectors.joining(" || ", "(", ")"));
	}
}
