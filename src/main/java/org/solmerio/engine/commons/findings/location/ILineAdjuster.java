package org.solmerio.engine.commons.findings.location;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.region.SimpleRegion;

/**
 * Maps lines of an original text to the lines of an adjusted version of that
 * text. Lines are 1-based.
 */
public interface ILineAdjuster {

	/**
	 * Returns the lines (start and end inclusive) of the adjusted text that
	 * correspond to the given line of the original text, or {@code null} if the
	 * line has no counterpart. Lines outside the original text are added to
	 * {@code invalidLines} and give {@code null}.
	 */
	@Nullable
	SimpleRegion adjustLine(int line, Set<Integer> invalidLines);

	/** Returns the number of lines of the original text. */
	int getOriginalLineCount();
}
