/*
 * Lists the kinds a QueryToken can carry, grouped as logical, comparison, query, bracket and other
 * kinds, with ILLEGAL_CHARACTER last.
 */
package org.solmerio.engine.persistence.index.keyed.query.lexer;

public enum EQueryTokenType {
	// Logical Operators
	NOT, AND, OR,
	// Comparison Operators
	EQUALS, SMALLER_THAN, GREATER_THAN, SMALLER_THAN_OR_EQUAL, GREATER_THAN_OR_EQUAL, LIKE, IN, LIKE_IN,
	// Query Operators
	QUERY, ISSUE_QUERY,
	// Parentheses and brackets
	PAREN_OPEN, PAREN_CLOSE,
	BRACKET_OPEN, BRACKET_CLOSE,
	// Misc
	COMMA, LITERAL, IN_STATE, HAS_PARENT,

	ILLEGAL_CHARACTER;

	/**
	 * True only for IN and LIKE_IN.
	 */
	public static boolean isInOperator(EQueryTokenType tokenType) {
		return tokenType == IN || tokenType == LIKE_IN;
	}
}
