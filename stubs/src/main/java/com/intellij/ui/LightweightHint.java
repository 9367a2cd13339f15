// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui;

import javax.swing.JComponent;

/** A hint showing a component. */
public class LightweightHint {

	private final JComponent component;

	/** Creates the hint. */
	public LightweightHint(JComponent component) {
		this.component = component;
	}

	/** The component. */
	public JComponent getComponent() {
		return component;
	}
}
