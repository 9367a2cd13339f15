package com.melnevo.service.badge.velocity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Class to hold all the values needed to render a badge. */
public class BadgeData {

	/**
	 * The segments of the badge. All the compute methods are dependent on the
	 * order.
	 */
	private final List<Segment> segments = new ArrayList<>();

	/** Adds the title of the badge. This only needs to be called once. */
	public void appendTitle(String title, String tooltip) {
		// The title gets a fixed grey colour and starts at the current full width, so calling it
		// after value segments places it at the end, not the front.
		segments.add(new Segment(title, tooltip, "#555", getFullWidth()));
	}

	/** Adds a value segment of the badge. */
	public void appendSegment(String text, String tooltip, String color) {
		// Each segment starts where the previous ones end: with widths 40 and 30 already added,
		// the next starts at x = 70.
		segments.add(new Segment(text, tooltip, color, getFullWidth()));
	}

	/** Adds a value segment of the badge without a tooltip. */
	public void appendSegment(String text, String color) {
		segments.add(new Segment(text, "", color, getFullWidth()));
	}

	/** Returns the list of all segments added so far. */
	public List<Segment> getSegments() {
		return segments;
	}

	/** Computes the full width of all segments. */
	public double getFullWidth() {
		// Recomputed on each call, so it grows with every appended segment; an empty badge has
		// width 0.
		return segments.stream().collect(Collectors.summingDouble(Segment::getSegmentWidth));
	}

}
