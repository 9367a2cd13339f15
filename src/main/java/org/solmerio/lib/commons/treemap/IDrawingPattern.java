package org.solmerio.lib.commons.treemap;

/**
 * A pattern (e.g. hatching) drawn over the area of a treemap node in addition to its color.
 * Nodes without a pattern return <code>null</code> as their pattern.
 */
public interface IDrawingPattern {
	// a marker for the kinds of patterns; the renderers decide how to draw them
}
