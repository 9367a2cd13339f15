package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.Objects;

/** Represents a single Token that was scanned by the Lexer. */
public class QueryToken {

	private final String text;

	private final int position;

	private final EQueryTokenType type;

	/**
	 * The position arrives as a long and is narrowed to int, so offsets beyond the int range would
	 * wrap.
	 */
	public QueryToken(EQueryTokenType type, String text, long position) {
		this.type = type;
		this.text = text;
		this.position = (int) position;
	}

	public EQueryTokenType getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public String toString() {
		return "(" + type + ") \"" + text + "\" at position: " + position;
	}

	/**
	 * Hashcode for class {@link QueryToken}.
	 *
	 * @see java.lang.Object#hashCode()
	 * @see java.lang.Object#equals(Object)
	 */
	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal tokens share a hash code.
		return Objects.hash(text, position, type);
	}

	/**
	 * Equals for class {@link QueryToken}.
	 *
	 * @see java.lang.Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof QueryToken)) {
			return false;
		}
		QueryToken other = (QueryToken) obj;
		// Tokens with equal text and type at different positions are not equal.
		return other.position == position && other.type == type && Objects.equals(text, other.text);
	}

}
