// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.options;

import javax.swing.JComponent;

/** A settings page. */
public interface Configurable {

	/** Marks pages whose component is not put into a scroll pane. */
	interface NoScroll {
	}

	/** The page name. */
	String getDisplayName();

	/** The help topic, or null. */
	String getHelpTopic();

	/** Makes the page component. */
	JComponent createComponent();

	/** Whether the page has unsaved changes. */
	boolean isModified();

	/** Saves the changes. */
	void apply();

	/** Drops the changes. */
	void reset();
}
