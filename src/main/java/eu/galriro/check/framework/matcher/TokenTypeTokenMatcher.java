package eu.galriro.check.framework.matcher;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * {@link ITokenMatcher} that matches the {@link ETokenType} of a token against a set.
 */
/* package */ class TokenTypeTokenMatcher implements ITokenMatcher {

	/** These {@link ETokenType} of a token lead to a match. */
	private final Set<ETokenType> tokenTypes = EnumSet.noneOf(ETokenType.class);

	public TokenTypeTokenMatcher(Collection<ETokenType> tokenTypes) {
		// Copied into an EnumSet, so later changes to the argument have no effect. A null argument
		// throws.
		this.tokenTypes.addAll(Objects.requireNonNull(tokenTypes, "tokenTypes"));
	}

	@Override
	public boolean matches(IToken token) {
		return tokenTypes.contains(token.getType());
	}

	@Override
	public String humanReadable() {
		return tokenTypes.toString();
	}
}
