package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A file (or flat binary element) and its content.
 */
public class TrackedElement {

	/** The TrackedUnits of this element. */
	private final List<TrackedUnit> units;
	/** The uniform path to this element. */
	private final String uniformPath;

	/**
	 * Peer links are kept symmetric by setPeerElement; a null peer means no counterpart in the
	 * other version.
	 */
	private TrackedElement peerElement;

	/**
	 * Creates a new instance with a copy of the given units list.
	 */
	public TrackedElement(String uniformPath, List<TrackedUnit> units) {
		this.uniformPath = uniformPath;
		this.units = new ArrayList<>(units);
	}

	/** Returns the units making up this element. */
	public List<TrackedUnit> getUnits() {
		return units;
	}

	/**
	 * Returns the index of the unit which is active at offset, i.e. for which
	 * unit.getStartOffset() <= offset <=
	 * unit.getEndOffset(). If no such unit exists (e.g., if offset points into a
	 * whitespace region between the units),
	 * the index of the next unit will be returned.
	 */
	public int getUnitIndexForOffset(int offset) {
		// Requires units sorted by start offset; with equal start offsets any matching index may
		// be returned.
		int result = Collections.binarySearch(units, new TrackedUnit("", offset, offset),
				Comparator.comparingInt(TrackedUnit::getStartOffset));

		if (result >= 0) {
			return result;
		}

		result = -result - 1;

		// Offsets up to and including the end offset of the preceding unit count as inside that
		// unit; past the last unit the result equals units.size().
		if (result > 0 && offset <= units.get(result - 1).getEndOffset()) {
			return result - 1;
		}
		return result;
	}

	public TrackedElement getPeerElement() {
		return peerElement;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Sets the peer element for this instance and this instance as peer of other.
	 * Previous peers of both elements are detached.
	 */
	public void setPeerElement(TrackedElement other) {
		// Detaching old peers on both sides keeps each element linked to at most one peer, and the
		// link always mutual.
		if (peerElement != null) {
			peerElement.peerElement = null;
		}

		if (other != null) {
			if (other.peerElement != null) {
				other.peerElement.peerElement = null;
			}
			other.peerElement = this;
		}

		peerElement = other;
	}

	// {@inheritDoc}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(uniformPath);
		TrackedUnitUtils.appendUnits(units, builder, true);
		return builder.toString();
	}
}
