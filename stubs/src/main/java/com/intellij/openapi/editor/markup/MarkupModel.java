// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.editor.markup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the highlighters of an editor; the stand-in does not paint them. */
public class MarkupModel {

	private final List<RangeHighlighter> highlighters = new CopyOnWriteArrayList<>();

	/** Adds a highlighter; text attributes and target area are not kept, as nothing is painted. */
	public RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, Object textAttributes,
			HighlighterTargetArea targetArea) {
		RangeHighlighter highlighter = new RangeHighlighter(startOffset, endOffset, layer);
		highlighters.add(highlighter);
		return highlighter;
	}

	/** All highlighters. */
	public RangeHighlighter[] getAllHighlighters() {
		return highlighters.toArray(new RangeHighlighter[0]);
	}

	/** Removes a highlighter. */
	public void removeHighlighter(RangeHighlighter highlighter) {
		highlighters.remove(highlighter);
	}
}
