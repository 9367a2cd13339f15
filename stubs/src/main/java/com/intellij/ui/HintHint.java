// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui;

import java.awt.Point;

import com.intellij.openapi.editor.Editor;

/** How a hint is placed; the stand-in places no hints, so nothing is kept. */
public class HintHint {

	/** Creates the placement for the point in the editor. */
	public HintHint(Editor editor, Point point) {
	}
}
