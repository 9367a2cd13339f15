package org.solmerio.engine.index.code_clones.align;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.core.Unit;
import org.solmerio.engine.index.code_clones.detection.CloneDetectionResult;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Aligns clones (without gaps) to the block structure of the code: units that close blocks opened before the clone
 * split it into pieces, of which the last one keeping units is kept (so a closing brace at the end is cut off rather
 * than the clone). Within that piece, the units from the first one opening a block after the last unit closing one are
 * cut off; a piece that closes no block keeps the blocks it opens. As all clones of a class have the same normalized
 * units, all are cut alike. Classes that get shorter than the minimal clone length are dropped. Blocks are recognized
 * by the braces that end units.
 */
public class CloneAstAligner {

	/** The minimal length of clones in units. */
	private final int minLength;

	/** Constructor. */
	public CloneAstAligner(int minLength) {
		this.minLength = minLength;
	}

	/** Replaces the clone classes of the result by their aligned versions. */
	public void performAlignment(CloneDetectionResult result) {
		List<CloneClass> alignedClasses = new ArrayList<>();
		for (CloneClass cloneClass : result.getCloneClasses()) {
			CloneClass aligned = align(cloneClass, result);
			if (aligned != null) {
				alignedClasses.add(aligned);
			}
		}
		result.replaceClones(alignedClasses);
	}

	/** Returns the aligned clone class, the class itself if nothing is cut, or {@code null} if it gets too short. */
	private CloneClass align(CloneClass cloneClass, CloneDetectionResult result) {
		List<Unit> units = cloneClass.getClones().get(0).getUnits();
		if (units.isEmpty()) {
			return cloneClass;
		}

		int start = 0;
		int end = 0;
		int pieceStart = 0;
		int depth = 0;
		int minDepth = 0;
		boolean opening = false;
		boolean closed = false;
		for (int i = 0; i < units.size(); i++) {
			int delta = getBlockDelta(units.get(i));
			depth += delta;
			opening = delta > 0 && closed || opening && delta == 0;
			closed = delta < 0 || closed;
			if (depth < minDepth) {
				minDepth = depth;
				pieceStart = i + 1;
				closed = false;
			} else if (!opening) {
				start = pieceStart;
				end = i + 1;
			}
		}

		if (start == 0 && end == units.size()) {
			return cloneClass;
		}
		int length = end - start;
		if (length < minLength) {
			return null;
		}

		CloneClass aligned = new CloneClass(length);
		for (Clone clone : cloneClass.getClones()) {
			aligned.add(cutClone(clone, start, end, result));
		}
		return aligned;
	}

	/** Returns the clone reduced to its units from start (inclusive) to end (exclusive). */
	private static Clone cutClone(Clone clone, int start, int end, CloneDetectionResult result) {
		List<Unit> units = clone.getUnits().subList(start, end);
		TextRegionLocation location = clone.getLocation();
		TokenElementInfo element = result.getElement(clone.getUniformPath());
		if (element != null) {
			StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
			LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
			int rawStartOffset = offsetTransformer.getUnfilteredOffset(units.get(0).getFilteredStartOffset());
			int rawEndOffset = offsetTransformer.getUnfilteredOffset(units.get(units.size() - 1).getFilteredEndOffset());
			location = new TextRegionLocation(location.getLocation(), location.getUniformPath(), rawStartOffset,
					rawEndOffset, lineOffsetConverter.getLine(rawStartOffset), lineOffsetConverter.getLine(rawEndOffset));
		}
		Clone cut = new Clone(location, clone.getStartUnitIndexInElement() + start, end - start, clone.gapCount());
		cut.setUnits(units);
		return cut;
	}

	/** Returns +1 for a unit opening a block, -1 for one closing a block, 0 otherwise. */
	private static int getBlockDelta(Unit unit) {
		String content = unit.getContent();
		if (content.endsWith("{")) {
			return 1;
		}
		if (content.endsWith("}")) {
			return -1;
		}
		return 0;
	}
}
