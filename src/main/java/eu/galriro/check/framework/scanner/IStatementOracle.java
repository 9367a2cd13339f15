package eu.galriro.check.framework.scanner;

import org.solmerio.lib.commons.collections.ILookahead;

/**
 * Decides where the statements of a token stream end, e.g. at semicolons for C-like languages or at line ends for
 * line-based ones. Each language has its oracle ({@link ELanguage#getStatementOracle()}).
 */
public interface IStatementOracle {

	/**
	 * Returns whether the current token (of the given type; the lookahead's element at distance 0) ends a statement.
	 * The lookahead gives access to the following tokens.
	 */
	<X extends Exception> boolean isEndOfStatementToken(ETokenType tokenType, ILookahead<IToken, X> lookahead)
			throws X;
}
