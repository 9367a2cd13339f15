// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

/** A group of actions, shown inline or as a popup (sub-menu). */
public abstract class ActionGroup extends AnAction {

	private final boolean popup;

	/** Creates an inline group without name. */
	protected ActionGroup() {
		this.popup = false;
	}

	/** Creates a group with the name, shown as popup if asked. */
	protected ActionGroup(String shortName, boolean popup) {
		super(shortName);
		this.popup = popup;
	}

	/** Whether the group shows as popup. */
	public boolean isPopup() {
		return popup;
	}

	/** The children; the event may be null. */
	public abstract AnAction[] getChildren(AnActionEvent e);

	/** A group has no action of its own. */
	@Override
	public void actionPerformed(AnActionEvent e) {
	}
}
