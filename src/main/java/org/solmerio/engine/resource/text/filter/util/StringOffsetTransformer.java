package org.solmerio.engine.resource.text.filter.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.resource.text.filter.base.Deletion;

/**
 * Applies a list of {@link Deletion}s to a text, i.e. transforms the
 * unfiltered text into the filtered text.
 */
public class StringOffsetTransformer {

	/** The deletions, sorted by start offset. */
	private final List<Deletion> deletions;

	/**
	 * Constructor. The deletions may be given in any order and may overlap; the
	 * given list is not changed.
	 */
	public StringOffsetTransformer(List<Deletion> deletions) {
		this.deletions = new ArrayList<>(deletions);
		Collections.sort(this.deletions);
	}

	/**
	 * Returns the given (unfiltered) text with all deleted regions removed.
	 * Regions reaching beyond the end of the text are cut at the end.
	 */
	public String filterString(String text) {
		StringBuilder result = new StringBuilder(text.length());
		// Everything before this offset has been copied or deleted already.
		int position = 0;
		for (Deletion deletion : deletions) {
			int start = Math.min(Math.max(deletion.getStartOffset(), position), text.length());
			int end = Math.min(deletion.getEndOffset(), text.length());
			if (end <= position) {
				// Covered by an earlier, overlapping deletion (or empty).
				continue;
			}
			result.append(text, position, start);
			position = end;
		}
		result.append(text, position, text.length());
		return result.toString();
	}

	/** Returns whether the (unfiltered) offset lies in a deleted region. */
	public boolean isFilteredOffset(int offset) {
		return Deletion.isFilteredOffset(offset, deletions);
	}

	/** Maps an offset in the filtered text to the corresponding offset in the unfiltered text. */
	public int getUnfilteredOffset(int filteredOffset) {
		int shift = 0;
		// Everything before this (unfiltered) offset has been accounted for already.
		int position = 0;
		for (Deletion deletion : deletions) {
			int start = Math.max(deletion.getStartOffset(), position);
			int end = deletion.getEndOffset();
			if (end <= position) {
				// Covered by an earlier, overlapping deletion (or empty).
				continue;
			}
			if (filteredOffset + shift < start) {
				break;
			}
			shift += end - start;
			position = end;
		}
		return filteredOffset + shift;
	}
}
