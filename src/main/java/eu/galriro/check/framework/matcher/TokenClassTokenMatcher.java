package eu.galriro.check.framework.matcher;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * {@link ITokenMatcher} that matches a set of {@link ETokenType.ETokenClass}es.
 */
/* package */ class TokenClassTokenMatcher implements ITokenMatcher {

	/** These {@link ETokenType.ETokenClass} of a token lead to a match. */
	private final Set<ETokenType.ETokenClass> tokenClasses = EnumSet.noneOf(ETokenType.ETokenClass.class);

	public TokenClassTokenMatcher(Collection<ETokenType.ETokenClass> tokenClasses) {
		// Copied into an EnumSet, so later changes to the argument have no effect. A null argument
		// throws.
		this.tokenClasses.addAll(Objects.requireNonNull(tokenClasses, "tokenClasses"));
	}

	@Override
	public boolean matches(IToken token) {
		// A token matches only if its type's class is in the set.
		return tokenClasses.contains(token.getType().getTokenClass());
	}

	@Override
	public String humanReadable() {
		return tokenClasses.toString();
	}
}
