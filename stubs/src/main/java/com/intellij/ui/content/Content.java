// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui.content;

import javax.swing.JComponent;

import com.intellij.openapi.Disposable;

/** A tab of a tool window; disposing it (through Disposer) disposes what was registered with it. */
public class Content implements Disposable {

	private final JComponent component;

	private final String displayName;

	/* package */ Content(JComponent component, String displayName) {
		this.component = component;
		this.displayName = displayName;
	}

	/** The component. */
	public JComponent getComponent() {
		return component;
	}

	/** The tab name. */
	public String getDisplayName() {
		return displayName;
	}

	/** The content itself holds nothing to free. */
	@Override
	public void dispose() {
	}
}
