// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui.components;

import java.awt.Component;

import javax.swing.JScrollPane;

/** A scroll pane. */
public class JBScrollPane extends JScrollPane {

	private static final long serialVersionUID = 1L;

	/** Creates a scroll pane around the view. */
	public JBScrollPane(Component view) {
		super(view);
	}
}
