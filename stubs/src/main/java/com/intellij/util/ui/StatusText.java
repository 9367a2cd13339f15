// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.util.ui;

import java.awt.Component;

/** A text a component paints in some state (e.g. when empty). */
public class StatusText {

	private final Component owner;

	private String text = "";

	/** Creates the text of the owner component. */
	public StatusText(Component owner) {
		this.owner = owner;
	}

	/** The text. */
	public String getText() {
		return text;
	}

	/** Sets the text and repaints the owner. */
	public void setText(String text) {
		this.text = text;
		owner.repaint();
	}
}
