package com.melnevo.index.search;

/**
 * A token found by the code search: its text, its source (kind and name), its offset in the
 * source's text and its significance (higher values rank matches higher, e.g. names above
 * comments).
 */
public class SearchToken {

	/** The text of the token. */
	private final String text;

	/** The source of the token. */
	private final SearchSource source;

	/** The offset of the token in the source's text. */
	private final int offset;

	/** The significance of the token. */
	private final byte significance;

	/** Constructor. */
	public SearchToken(String text, ESearchTokenSourceType sourceType, String sourceName, int offset,
			byte significance) {
		this.text = text;
		this.source = new SearchSource(sourceType, sourceName);
		this.offset = offset;
		this.significance = significance;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}

	/** Returns the source. */
	public SearchSource getSearchSource() {
		return source;
	}

	/** Returns the kind of the source. */
	public ESearchTokenSourceType getSourceType() {
		return source.getSourceType();
	}

	/** Returns the name of the source. */
	public String getSourceName() {
		return source.getSourceName();
	}

	/** Returns the offset of the token in the source's text. */
	public int getOffset() {
		return offset;
	}

	/** Returns the offset of the token's last character. */
	public int getEndOffset() {
		return offset + text.length() - 1;
	}

	/** Returns the significance. */
	public byte getSignificance() {
		return significance;
	}

	@Override
	public String toString() {
		return text + "@" + source + ":" + offset;
	}
}
