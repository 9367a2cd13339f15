// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.project;

import javax.swing.Icon;

import com.intellij.openapi.actionSystem.AnAction;

/** An action that works while indexes are being built. */
public abstract class DumbAwareAction extends AnAction implements DumbAware {

	/** Creates the action. */
	protected DumbAwareAction(String text, String description, Icon icon) {
		super(text, description, icon);
	}
}
