// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A group holding a list of actions. */
public class DefaultActionGroup extends ActionGroup {

	private final List<AnAction> children = new CopyOnWriteArrayList<>();

	/** Creates an inline group without name. */
	public DefaultActionGroup() {
	}

	/** Creates a group with the name, shown as popup if asked. */
	public DefaultActionGroup(String name, boolean popup) {
		super(name, popup);
	}

	/** Adds the action. */
	public void add(AnAction action) {
		// Allows duplicates; the platform refuses a repeated action, logging an error.
		children.add(action);
	}

	/** Adds the action. */
	public void add(AnAction action, ActionManager actionManager) {
		add(action);
	}

	/** Adds the action. */
	public void addAction(AnAction action) {
		add(action);
	}

	/** Adds a separator. */
	public void addSeparator() {
		add(new Separator());
	}

	/** Adds a separator with a title. */
	public void addSeparator(String text) {
		add(new Separator(text));
	}

	@Override
	public AnAction[] getChildren(AnActionEvent e) {
		return children.toArray(new AnAction[0]);
	}
}
