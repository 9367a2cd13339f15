package org.solmerio.engine.index.code_clones.detection;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.code_clones.core.Clone;

/** Creates clones from the chunks that cover them. */
/* package */ final class CloneChunkUtils {

	/** Utility class. */
	private CloneChunkUtils() {
	}

	/**
	 * Creates the clone spanning from the first to the last chunk (both of one element, the last not before the
	 * first).
	 */
	/* package */ static Clone createClone(CloneChunk first, CloneChunk last, int chunkLength, int gapCount) {
		String uniformPath = first.getOriginId();
		// chunks store exclusive ends, the location inclusive ones
		TextRegionLocation location = new TextRegionLocation(uniformPath, uniformPath, first.getRawStartOffset(),
				last.getRawEndOffset() - 1, first.getRawStartLine(), last.getRawEndLine() - 1);
		int lengthInUnits = last.getFirstUnitIndex() - first.getFirstUnitIndex() + chunkLength;
		return new Clone(location, first.getFirstUnitIndex(), lengthInUnits, gapCount);
	}
}
