// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.editor.markup;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import com.intellij.openapi.editor.Editor;

/** Paints a line marker in the gutter and reacts to clicks on it. */
public interface ActiveGutterRenderer {

	/** Paints the marker into the rectangle. */
	void paint(Editor editor, Graphics g, Rectangle r);

	/** Whether a click at the mouse event hits the marker. */
	boolean canDoAction(MouseEvent e);

	/** Reacts to a click on the marker. */
	void doAction(Editor editor, MouseEvent e);
}
