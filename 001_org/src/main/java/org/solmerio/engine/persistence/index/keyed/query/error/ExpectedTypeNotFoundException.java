/*
 * Signals a token whose type differs from the one the parser required, keeping that required type
 * alongside the offending token stored by the parent exception.
 */
package org.solmerio.engine.persistence.index.keyed.query.error;

import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

/**
 * Exception thrown when a query can not be parsed.
 */
public class ExpectedTypeNotFoundException extends QueryParsingException {

	private static final long serialVersionUID = 1L;

	private final EQueryTokenType expectedKeyword;

	/**
	 * Constructor.
	 */
	public ExpectedTypeNotFoundException(EQueryTokenType expectedKeyword, QueryToken actualToken) {
		// For example, expecting OR but getting a literal x at 3 yields "Expected keyword <OR> but
		// received (LITERAL) "x" at position: 3"; a null token fails here.
		super("Expected keyword <" + expectedKeyword.name() + "> but received " + actualToken.toString(), actualToken);
		this.expectedKeyword = expectedKeyword;
	}

	/** @return the expected keyword. */
	public EQueryTokenType getExpectedKeyword() {
		return expectedKeyword;
	}
}
