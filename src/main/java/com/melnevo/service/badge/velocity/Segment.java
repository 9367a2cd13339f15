package com.melnevo.service.badge.velocity;

/** Representation of a badge segment. */
public class Segment {

	/** the text of this segment. */
	private final String text;

	/** the tooltip. If the string is empty, no tooltip will be drawn. */
	private final String tooltip;

	/** the color of with which the segment is to be printed. */
	private final String color;

	/** the x coordinate of the start of the segment. */
	private final double segmentStart;

	/** the text width of {@link #text} plus the margin on both sides. */
	private final double segmentWidth;

	/** The margin of each segment. */
	private static final double MARGIN = 5.0;

	/** Constructor. */
	public Segment(String text, String tooltip, String color, double segmentStart) {
		this.text = text;
		this.color = color;
		this.tooltip = tooltip;
		this.segmentStart = segmentStart;
		// Width is fixed here from the font available at construction time; for text measuring 30
		// it is 30 + 2 * 5 = 40.
		this.segmentWidth = SvgUtils.computeTextWidth(text) + 2 * getMargin();
	}

	/** Returns the text of the segment. */
	public String getText() {
		return text;
	}

	/**
	 * Returns the tooltip of this segment. If empty, no tooltip element is
	 * generated.
	 */
	public String getTooltip() {
		return tooltip;
	}

	/** Returns the x coordinate of the start of the segment. */
	public double getSegmentStart() {
		return segmentStart;
	}

	/**
	 * Returns the width of the segment. This is the text width + the margin on
	 * both sides.
	 */
	public double getSegmentWidth() {
		return segmentWidth;
	}

	/** Returns the color of the segment. */
	public String getColor() {
		return color;
	}

	/** Returns the margin of every segment. */
	public static double getMargin() {
		return MARGIN;
	}
}
