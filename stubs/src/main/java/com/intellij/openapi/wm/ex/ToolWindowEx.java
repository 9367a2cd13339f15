// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.wm.ToolWindow;

/** A tool window with a gear menu. */
public class ToolWindowEx extends ToolWindow {

	private volatile ActionGroup additionalGearActions;

	/** Creates the tool window. */
	public ToolWindowEx(String title) {
		super(title);
	}

	/** Sets the actions added to the gear menu. */
	public void setAdditionalGearActions(ActionGroup additionalGearActions) {
		this.additionalGearActions = additionalGearActions;
	}

	/** The actions added to the gear menu, or null. */
	public ActionGroup getAdditionalGearActions() {
		return additionalGearActions;
	}
}
