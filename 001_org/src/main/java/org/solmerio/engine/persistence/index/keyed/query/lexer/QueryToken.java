package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.Objects;

/**
 * Representation for the Tokens of the Query Language{@link EQueryTokenType}.
 * <p>
 */
public class QueryToken {
	private final String text;
	private final int position;
	private final EQueryTokenType type;

	/** Constructor. */
	public QueryToken(EQueryTokenType type, String text, int position) {
		this.type = type;
		this.text = text;
		this.position = position;
	}
	
	/** @return true, if this is a keyword token. */
	public boolean isKeywordToken() {
		// Plain tokens are never keyword tokens.
		return false;
	}

	/**
	 * @return The {@link EQueryTokenType} of the QueryToken
	 */
	public EQueryTokenType getType() {
		return type;
	}

	/**
	 * @return The text of the QueryToken
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return The position of the QueryToken
	 */
	public int getPosition() {
		return position;
	}

	@Override
	public String toString() {
		return "(" + type + ") \"" + text + "\" at position: " + position;
	}

	@Override
	public int hashCode() {
		// Position takes part in equality and hashing, so the same text and type at two positions
		// are different tokens. hashCode and equals must stay on the same three fields.
		return Objects.hash(text, position, type);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof QueryToken)) {
			return false;
		}
		QueryToken other = (QueryToken) obj;
		return other.position == position && other.type == type && Objects.equals(text, other.text);
	}
}
