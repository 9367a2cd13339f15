package eu.galriro.check.framework.scanner;

import java.util.Objects;

/** A token produced by a scanner. Immutable. */
public final class Token implements IToken {

	private static final long serialVersionUID = 1L;

	/** The type. */
	private final ETokenType type;

	/** The start offset. */
	private final int offset;

	/** The offset after the token. */
	private final int endOffset;

	/** The text. */
	private final String text;

	/** The line (0-based) of the start offset. */
	private final int lineNumber;

	/** The column (0-based) of the start offset. */
	private final int column;

	/** The id of the resource the token stems from (may be null). */
	private final String originId;

	/** The language. */
	private final ELanguage language;

	/** Constructor. */
	public Token(ETokenType type, int offset, int endOffset, String text, int lineNumber, int column,
			String originId, ELanguage language) {
		this.type = type;
		this.offset = offset;
		this.endOffset = endOffset;
		this.text = text;
		this.lineNumber = lineNumber;
		this.column = column;
		this.originId = originId;
		this.language = language;
	}

	/** {@inheritDoc} */
	@Override
	public String getText() {
		return text;
	}

	/** {@inheritDoc} */
	@Override
	public int getOffset() {
		return offset;
	}

	/** {@inheritDoc} */
	@Override
	public int getEndOffset() {
		return endOffset;
	}

	/** {@inheritDoc} */
	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	/** Returns the column (0-based) of the start offset; the shallow parsers use it for indentation. */
	public int getColumn() {
		return column;
	}

	/** {@inheritDoc} */
	@Override
	public String getOriginId() {
		return originId;
	}

	/** {@inheritDoc} */
	@Override
	public ETokenType getType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return language;
	}

	/** {@inheritDoc} The new token keeps the line number, column and language of this one. */
	@Override
	public IToken newToken(ETokenType type, int offset, int endOffset, String text, String path) {
		return new Token(type, offset, endOffset, text, lineNumber, column, path, language);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Token other)) {
			return false;
		}
		return type == other.type && offset == other.offset && endOffset == other.endOffset
				&& lineNumber == other.lineNumber && language == other.language && text.equals(other.text)
				&& Objects.equals(originId, other.originId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, offset, text, originId);
	}

	@Override
	public String toString() {
		return type + " '" + text + "' (line " + (lineNumber + 1) + ", offset " + offset + ")";
	}
}
