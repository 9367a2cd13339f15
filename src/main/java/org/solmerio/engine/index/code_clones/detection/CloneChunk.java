package org.solmerio.engine.index.code_clones.detection;

import java.util.Comparator;
import java.util.Objects;

import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * A chunk: a window of consecutive units of an element, identified by the hash of their normalized contents. The
 * raw region of the chunk is given by lines (1-based; the end line is exclusive) and offsets (the end offset is
 * exclusive) of the unfiltered text.
 */
public class CloneChunk {

	/** Orders chunks by their element and then by their position in it. */
	public static final Comparator<CloneChunk> CHUNK_COMPARATOR = Comparator.comparing(CloneChunk::getOriginId)
			.thenComparingInt(CloneChunk::getFirstUnitIndex);

	/** The uniform path of the element. */
	private final String originId;

	/** The hash of the normalized units of the chunk. */
	private final MD5Digest chunkHash;

	/** The index of the first unit of the chunk in the element. */
	private final int firstUnitIndex;

	/** The first line of the chunk (inclusive). */
	private final int rawStartLine;

	/** The line after the last line of the chunk. */
	private final int rawEndLine;

	/** The offset of the first character of the chunk (inclusive). */
	private final int rawStartOffset;

	/** The offset after the last character of the chunk. */
	private final int rawEndOffset;

	/** The number of (non-synthetic) units of the element. */
	private final int elementUnits;

	/** Constructor. */
	public CloneChunk(String originId, MD5Digest chunkHash, int firstUnitIndex, int rawStartLine, int rawEndLine,
			int rawStartOffset, int rawEndOffset, int elementUnits) {
		this.originId = originId;
		this.chunkHash = chunkHash;
		this.firstUnitIndex = firstUnitIndex;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.elementUnits = elementUnits;
	}

	/** Returns the uniform path of the element. */
	public String getOriginId() {
		return originId;
	}

	/** Returns the hash of the normalized units of the chunk. */
	public MD5Digest getChunkHash() {
		return chunkHash;
	}

	/** Returns the index of the first unit of the chunk in the element. */
	public int getFirstUnitIndex() {
		return firstUnitIndex;
	}

	/** Returns the first line of the chunk (inclusive). */
	public int getRawStartLine() {
		return rawStartLine;
	}

	/** Returns the line after the last line of the chunk. */
	public int getRawEndLine() {
		return rawEndLine;
	}

	/** Returns the offset of the first character of the chunk (inclusive). */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the offset after the last character of the chunk. */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	/** Returns the number of (non-synthetic) units of the element. */
	public int getElementUnits() {
		return elementUnits;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CloneChunk)) {
			return false;
		}
		CloneChunk other = (CloneChunk) obj;
		return firstUnitIndex == other.firstUnitIndex && rawStartLine == other.rawStartLine
				&& rawEndLine == other.rawEndLine && rawStartOffset == other.rawStartOffset
				&& rawEndOffset == other.rawEndOffset && elementUnits == other.elementUnits
				&& Objects.equals(originId, other.originId) && Objects.equals(chunkHash, other.chunkHash);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(originId, chunkHash, firstUnitIndex);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return originId + "#" + firstUnitIndex + " (" + chunkHash + ")";
	}
}
