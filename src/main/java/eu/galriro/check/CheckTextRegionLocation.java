package eu.galriro.check;

import java.io.Serializable;
import java.util.Objects;

/**
 * The location of a text region in a file, in raw (unfiltered) offsets and
 * lines, as used by checks for findings in other files (siblings). Immutable.
 */
public class CheckTextRegionLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the file. */
	public final String uniformPath;

	/** The raw offset of the first character of the region. */
	public final int rawStartOffset;

	/** The raw offset of the last character of the region. */
	public final int rawEndOffset;

	/** The raw line (1-based) the region starts in. */
	public final int rawStartLine;

	/** The raw line (1-based) the region ends in. */
	public final int rawEndLine;

	/** Constructor. */
	public CheckTextRegionLocation(String uniformPath, int rawStartOffset, int rawEndOffset, int rawStartLine,
			int rawEndLine) {
		this.uniformPath = uniformPath;
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CheckTextRegionLocation other)) {
			return false;
		}
		return uniformPath.equals(other.uniformPath) && rawStartOffset == other.rawStartOffset
				&& rawEndOffset == other.rawEndOffset && rawStartLine == other.rawStartLine
				&& rawEndLine == other.rawEndLine;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}

	@Override
	public String toString() {
		return uniformPath + ":" + rawStartLine + "-" + rawEndLine + " [" + rawStartOffset + "-" + rawEndOffset + "]";
	}
}
