package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

/** A pattern part that matches exactly one token. */
public abstract class SingleTokenPatternBase extends TokenPatternBase {

	/** Returns whether the token matches. */
	protected abstract boolean matchesToken(IToken token);

	/** {@inheritDoc} */
	@Override
	protected TokenPatternMatch matchesLocally(TokenStream stream) {
		if (!stream.isExhausted() && matchesToken(stream.peekCurrent())) {
			stream.next();
			return createMatch(stream);
		}
		return null;
	}
}
