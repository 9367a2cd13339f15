package org.solmerio.engine.index.shared;

import java.io.Serializable;

/**
 * Container class for clone information, this is represents a clone in a result
 * of the clone detection.
 */
public class CloneInfo implements Serializable, Comparable<CloneInfo> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The uniform path of the file containing the clone. */
	private final String uniformPath;

	/** The start line in the file for this clone. */
	private final int startLine;

	/** The end line in the file for this clone. */
	private final int endLine;

	/** The length of the clone in units. */
	private final int lengthInUnits;

	/** The absolute frequency of the clone within the clone detection run. */
	private final int frequency;

	/** The id of the clone class. */
	private final String cloneClassId;

	/** Creates a new clone info container. */
	public CloneInfo(String uniformPath, int startLine, int endLine, int lengthInUnits, int frequency,
			String cloneClassId) {
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
		this.lengthInUnits = lengthInUnits;
		this.frequency = frequency;
		this.cloneClassId = cloneClassId;
	}

	/** Getter. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Getter. */
	public int getStartLine() {
		return startLine;
	}

	/** Getter. */
	public int getEndLine() {
		return endLine;
	}

	/** Getter. */
	public int getFrequency() {
		return frequency;
	}

	/** Getter. */
	public int getLengthInUnits() {
		return lengthInUnits;
	}

	/** Getter. */
	public String getCloneClassId() {
		return cloneClassId;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Example output: "a/B.java:10:20:c1" for path a/B.java, lines 10 to 20 and clone class
		// c1.
		return uniformPath + ":" + startLine + ":" + endLine + ":" + cloneClassId;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// The hash uses exactly the fields compared in equals. Frequency and length are left out
		// so that equal objects always hash alike. A null path or class id throws here.
		return uniformPath.hashCode() + 13 * startLine + 53 * endLine + 97 * cloneClassId.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CloneInfo) {
			CloneInfo other = (CloneInfo) obj;
			// Equality ignores lengthInUnits and frequency.
			return uniformPath.equals(other.uniformPath) && cloneClassId.equals(other.cloneClassId)
					&& startLine == other.startLine && endLine == other.endLine;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(CloneInfo other) {
		// The ordering uses lengthInUnits and ignores endLine and cloneClassId, while equals does
		// the reverse. A result of 0 therefore does not imply equals, and the reverse does not
		// hold either.
		int cmp = uniformPath.compareTo(other.uniformPath);
		if (cmp != 0) {
			return cmp;
		}
		cmp = Integer.compare(startLine, other.startLine);
		if (cmp != 0) {
			return cmp;
		}
		return Integer.compare(lengthInUnits, other.lengthInUnits);
	}

}
