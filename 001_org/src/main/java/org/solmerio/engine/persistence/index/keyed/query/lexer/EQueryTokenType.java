package org.solmerio.engine.persistence.index.keyed.query.lexer;

/**
 * Enum for the various types of Token of the query language.
 * <p>
 */
public enum EQueryTokenType {

	/** Negation of expression */
	NOT,

	/** Logical conjunction of expressions */
	AND,

	/** Logical disjunction of expressions */
	OR,

	/** Equal comparison */
	EQUALS,

	/** Less than comparison */
	SMALLER_THAN,

	/** Greater than comparison */
	GREATER_THAN,

	/** Less than or equal comparison */
	SMALLER_THAN_OR_EQUAL,

	/** Greater than or equal comparison */
	GREATER_THAN_OR_EQUAL,

	/** value Like/LIKE attribute comparison */
	LIKE,

	/** value In/IN attribute comparison */
	IN,

	/** Opening parentheses */
	PAREN_OPEN,

	/** Closing parentheses */
	PAREN_CLOSE,

	/** Opening bracket */
	BRACKET_OPEN,

	/** Closing bracket */
	BRACKET_CLOSE,

	/** Used for seperating elements in a list */
	COMMA,

	/** String literal. */
	LITERAL,
	
	/** Keyword for querying elements based on state duration */
	IN_STATE,
	
	/** Keyword for querying elements based on parent queries */
	HAS_PARENT,

	/** Illegal Character found */
	ILLEGAL_CHARACTER;
}
