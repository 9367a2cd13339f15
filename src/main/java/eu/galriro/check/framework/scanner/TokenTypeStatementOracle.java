package eu.galriro.check.framework.scanner;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.ILookahead;

/** A statement oracle that ends statements at the tokens of a fixed set of types. */
/* package */ final class TokenTypeStatementOracle implements IStatementOracle {

	/** The types of the tokens ending a statement. */
	private final Set<ETokenType> endTokenTypes;

	/** Constructor. */
	/* package */ TokenTypeStatementOracle(ETokenType first, ETokenType... rest) {
		this.endTokenTypes = EnumSet.of(first, rest);
	}

	/** {@inheritDoc} */
	@Override
	public <X extends Exception> boolean isEndOfStatementToken(ETokenType tokenType,
			ILookahead<IToken, X> lookahead) {
		return endTokenTypes.contains(tokenType);
	}
}
