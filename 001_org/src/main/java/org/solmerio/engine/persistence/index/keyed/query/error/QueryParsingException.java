package org.solmerio.engine.persistence.index.keyed.query.error;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

/**
 * Exception thrown when a query can not be parsed.
 */
public class QueryParsingException extends Exception {

	private static final long serialVersionUID = 1L;
	private final Optional<QueryToken> token;

	/** Constructor for a list of tokens. */
	public QueryParsingException(String message, List<QueryToken> tokens) {
		super(message);
		// Only the first token is kept as the failure position. An empty list, including a call
		// with no varargs, leaves no token.
		if (tokens.isEmpty()) {
			token = Optional.empty();
		} else {
			token = Optional.of(tokens.get(0));
		}
	}

	/** Constructor for a variable number of tokens. */
	public QueryParsingException(String message, QueryToken... tokens) {
		this(message, Arrays.asList(tokens));
	}

	@Override
	public String toString() {
		return super.toString() + getTokenString();
	}

	private String getTokenString() {
		// With no token, the text still ends in "Token encountered: " with nothing after it.
		String message = token.map(token -> token + ", ").orElse("");
		return "\nToken encountered: " + message;
	}
	
	/** @return The token that caused the failure, if any. */
	public Optional<QueryToken> getToken() {
		return token;
	}
}
