// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/** An action with an on/off state; performing it flips the state. */
public abstract class ToggleAction extends AnAction {

	/** Creates the action with the text. */
	public ToggleAction(String text) {
		super(text);
	}

	/** Creates the action with text, description and icon. */
	public ToggleAction(String text, String description, Icon icon) {
		super(text, description, icon);
	}

	/** Whether the state is on. */
	public abstract boolean isSelected(AnActionEvent e);

	/** Sets the state. */
	public abstract void setSelected(AnActionEvent e, boolean state);

	@Override
	public final void actionPerformed(AnActionEvent e) {
		setSelected(e, !isSelected(e));
	}
}
