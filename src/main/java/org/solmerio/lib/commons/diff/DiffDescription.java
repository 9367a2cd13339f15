package org.solmerio.lib.commons.diff;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The result of diffing two texts (left and right). The changed lines are
 * stored as line regions, one pair of (start line, end line) per side and
 * changed block, lines 1-based and end exclusive, so both change line lists
 * have the same length. The changed characters are stored as change regions,
 * pairs of (start offset, end offset), end exclusive, per side.
 */
@ExportToJavaScript
public class DiffDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the kind of diff (e.g. "line-based"). */
	@JsonProperty("name")
	private final String name;

	/** Start and end lines of the changed blocks in the left text. */
	@JsonProperty("leftChangeLines")
	private final List<Integer> leftChangeLines = new ArrayList<>();

	/** Start and end lines of the changed blocks in the right text. */
	@JsonProperty("rightChangeLines")
	private final List<Integer> rightChangeLines = new ArrayList<>();

	/** Start and end offsets of the changed regions in the left text. */
	@JsonProperty("leftChangeRegions")
	private final List<Integer> leftChangeRegions = new ArrayList<>();

	/** Start and end offsets of the changed regions in the right text. */
	@JsonProperty("rightChangeRegions")
	private final List<Integer> rightChangeRegions = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public DiffDescription(@JsonProperty("name") String name) {
		this.name = name;
	}

	/** Returns the name of the kind of diff. */
	public String getName() {
		return name;
	}

	/** Adds a changed block, given by its lines in the left and right text (end exclusive). */
	public void addLineRegion(int leftStartLine, int leftEndLine, int rightStartLine, int rightEndLine) {
		leftChangeLines.add(leftStartLine);
		leftChangeLines.add(leftEndLine);
		rightChangeLines.add(rightStartLine);
		rightChangeLines.add(rightEndLine);
	}

	/** Adds a changed region of the left text (end exclusive). */
	public void addLeftChangeRegion(int startOffset, int endOffset) {
		leftChangeRegions.add(startOffset);
		leftChangeRegions.add(endOffset);
	}

	/** Adds a changed region of the right text (end exclusive). */
	public void addRightChangeRegion(int startOffset, int endOffset) {
		rightChangeRegions.add(startOffset);
		rightChangeRegions.add(endOffset);
	}

	/** Adds changed regions (pairs of start and end offset) of the left text. */
	public void addLeftChangeRegions(List<Integer> regions) {
		leftChangeRegions.addAll(regions);
	}

	/** Adds changed regions (pairs of start and end offset) of the right text. */
	public void addRightChangeRegions(List<Integer> regions) {
		rightChangeRegions.addAll(regions);
	}

	/** Returns the start and end lines of the changed blocks in the left text. */
	public List<Integer> getLeftChangeLines() {
		return leftChangeLines;
	}

	/** Returns the start and end lines of the changed blocks in the right text. */
	public List<Integer> getRightChangeLines() {
		return rightChangeLines;
	}

	/** Returns the start and end offsets of the changed regions in the left text. */
	public List<Integer> getLeftChangeRegions() {
		return leftChangeRegions;
	}

	/** Returns the start and end offsets of the changed regions in the right text. */
	public List<Integer> getRightChangeRegions() {
		return rightChangeRegions;
	}
}
