package org.solmerio.engine.persistence.index.keyed.query.error;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

/**
 * Exception indicating that a query could not be parsed.
 *
 */
public class QueryParsingException extends Exception {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;

	/** The token that caused this exception to be thrown. */
	private final @Nullable QueryToken token;

	/**
	 * Constructor.
	 * 
	 * Message: message Token: The first object contained in tokens.
	 */
	public QueryParsingException(String message, Throwable cause, List<QueryToken> tokens) {
		super(message, cause);
		// An empty token list leaves no token, so getToken returns an empty Optional.
		if (tokens.isEmpty()) {
			token = null;
		} else {
			// Only the first token is kept and the rest are ignored; a null first element throws
			// instead of being stored as no token.
			token = Objects.requireNonNull(tokens.get(0));
		}
	}

	/**
	 * Constructor.
	 * 
	 * Message: message Token: The first object contained in tokens.
	 */
	public QueryParsingException(String message, List<QueryToken> tokens) {
		this(message, null, tokens);
	}

	/**
	 * Constructor.
	 * 
	 * Message: message Token: The first object contained in tokens.
	 */
	public QueryParsingException(String message, Throwable cause, QueryToken... tokens) {
		this(message, cause, Arrays.asList(tokens));
	}

	/**
	 * Constructor.
	 * 
	 * Message: message Token: The first object contained in tokens.
	 */
	public QueryParsingException(String message, QueryToken... tokens) {
		// Passes null as the cause, which Exception allows.
		this(message, null, Arrays.asList(tokens));
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return super.toString() + getTokenString();
	}

	/** Returns a String for the token possibly stored in this exception. */
	private String getTokenString() {
		String message = getToken().map(token -> token + ", ").orElse("");
		// The line label is printed even without a token; with a token the text ends in a trailing
		// ", ".
		return "\nToken encountered: " + message;
	}

	/** Returns the token that caused this exception */
	public Optional<QueryToken> getToken() {
		return Optional.ofNullable(token);
	}

}
