package org.solmerio.engine.commons.findings.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The location of a finding that refers to a region of the text of an element.
 * The region is given in the raw (unfiltered) text, by offsets (0-based, both
 * inclusive, -1 if unknown) and by lines (1-based, both inclusive).
 */
public class TextRegionLocation extends ElementLocation {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** JSON property of {@link #rawStartOffset}. */
	private static final String RAW_START_OFFSET_PROPERTY = "rawStartOffset";

	/** JSON property of {@link #rawEndOffset}. */
	private static final String RAW_END_OFFSET_PROPERTY = "rawEndOffset";

	/** JSON property of {@link #rawStartLine}. */
	private static final String RAW_START_LINE_PROPERTY = "rawStartLine";

	/** JSON property of {@link #rawEndLine}. */
	private static final String RAW_END_LINE_PROPERTY = "rawEndLine";

	/** The offset of the first character of the region. */
	@JsonProperty(RAW_START_OFFSET_PROPERTY)
	private final int rawStartOffset;

	/** The offset of the last character of the region. */
	@JsonProperty(RAW_END_OFFSET_PROPERTY)
	private final int rawEndOffset;

	/** The first line of the region. */
	@JsonProperty(RAW_START_LINE_PROPERTY)
	private final int rawStartLine;

	/** The last line of the region. */
	@JsonProperty(RAW_END_LINE_PROPERTY)
	private final int rawEndLine;

	/** Constructor. */
	@JsonCreator
	public TextRegionLocation(@JsonProperty(LOCATION_PROPERTY) String location,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(RAW_START_OFFSET_PROPERTY) int rawStartOffset,
			@JsonProperty(RAW_END_OFFSET_PROPERTY) int rawEndOffset,
			@JsonProperty(RAW_START_LINE_PROPERTY) int rawStartLine,
			@JsonProperty(RAW_END_LINE_PROPERTY) int rawEndLine) {
		super(location, uniformPath);
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** Returns the offset of the first character of the region (-1 if unknown). */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the offset of the last character of the region (-1 if unknown). */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	/** Returns the first line of the region. */
	public int getRawStartLine() {
		return rawStartLine;
	}

	/** Returns the last line of the region. */
	public int getRawEndLine() {
		return rawEndLine;
	}

	/**
	 * Returns the location followed by the lines, e.g. {@code src/A.java:3-5} or
	 * {@code src/A.java:3} for a single line.
	 */
	@Override
	public String toLocationString() {
		if (rawStartLine == rawEndLine) {
			return getLocation() + ":" + rawStartLine;
		}
		return getLocation() + ":" + rawStartLine + "-" + rawEndLine;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		TextRegionLocation other = (TextRegionLocation) obj;
		return rawStartOffset == other.rawStartOffset && rawEndOffset == other.rawEndOffset
				&& rawStartLine == other.rawStartLine && rawEndLine == other.rawEndLine;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * super.hashCode() + 31 * rawStartLine + rawEndLine;
	}
}
