package org.solmerio.engine.resource.text.filter.base;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * A region of a text that a filter removes. The region is given by character
 * offsets, the start inclusive and the end exclusive. A gap deletion marks
 * removed content across which the remaining text is not contiguous.
 */
public class Deletion implements Comparable<Deletion>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Orders by start offset, then by end offset, then non-gaps first. */
	private static final Comparator<Deletion> ORDER = Comparator.comparingInt(Deletion::getStartOffset)
			.thenComparingInt(Deletion::getEndOffset).thenComparing(Deletion::isGap);

	/** The offset of the first deleted character. */
	@JsonProperty("startOffset")
	private final int startOffset;

	/** The offset after the last deleted character. */
	@JsonProperty("endOffset")
	private final int endOffset;

	/** Whether this deletion is a gap. */
	@JsonProperty("gap")
	private final boolean gap;

	/** Constructor. */
	@JsonCreator
	public Deletion(@JsonProperty("startOffset") int startOffset, @JsonProperty("endOffset") int endOffset,
			@JsonProperty("gap") boolean gap) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.gap = gap;
	}

	/**
	 * Returns whether this deletion covers the whole region of the given location (whose end offset is that of the
	 * region's last character).
	 */
	public boolean covers(TextRegionLocation location) {
		return startOffset <= location.getRawStartOffset() && location.getRawEndOffset() < endOffset;
	}

	/**
	 * Returns the given deletions sorted and with overlapping or adjacent deletions merged into one, which is a gap if
	 * one of the merged deletions is.
	 */
	public static List<Deletion> compactDeletions(Collection<Deletion> deletions) {
		List<Deletion> sorted = new ArrayList<>(deletions);
		sorted.sort(ORDER);
		List<Deletion> result = new ArrayList<>();
		for (Deletion deletion : sorted) {
			if (!result.isEmpty()) {
				Deletion last = result.get(result.size() - 1);
				if (deletion.startOffset <= last.endOffset) {
					result.set(result.size() - 1, new Deletion(last.startOffset,
							Math.max(last.endOffset, deletion.endOffset), last.gap || deletion.gap));
					continue;
				}
			}
			result.add(deletion);
		}
		return result;
	}

	/** Returns the offset of the first deleted character (inclusive). */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the offset after the last deleted character (exclusive). */
	public int getEndOffset() {
		return endOffset;
	}

	/** Returns whether this deletion is a gap. */
	public boolean isGap() {
		return gap;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(Deletion other) {
		return ORDER.compare(this, other);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Deletion)) {
			return false;
		}
		Deletion other = (Deletion) obj;
		return startOffset == other.startOffset && endOffset == other.endOffset && gap == other.gap;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * (31 * startOffset + endOffset) + Boolean.hashCode(gap);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[" + startOffset + ";" + endOffset + (gap ? ";gap" : "") + "[";
	}

	/** Returns whether the character at the given offset is removed by one of the given deletions. */
	public static boolean isFilteredOffset(int offset, Collection<Deletion> deletions) {
		for (Deletion deletion : deletions) {
			if (deletion.startOffset <= offset && offset < deletion.endOffset) {
				return true;
			}
		}
		return false;
	}
}
