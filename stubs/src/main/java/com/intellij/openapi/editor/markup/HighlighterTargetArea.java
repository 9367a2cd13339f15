// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.editor.markup;

/** What a highlighter covers. */
public enum HighlighterTargetArea {
	/** Whole lines of the range. */
	LINES_IN_RANGE
}
