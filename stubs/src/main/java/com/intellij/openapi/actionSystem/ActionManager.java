// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the actions registered by id (the host registers those of plugin.xml) and makes toolbars and menus. */
public class ActionManager {

	private static final ActionManager INSTANCE = new ActionManager();

	private final Map<String, AnAction> actions = new ConcurrentHashMap<>();

	/** The action manager. */
	public static ActionManager getInstance() {
		return INSTANCE;
	}

	/** Registers the action under the id. */
	public void registerAction(String actionId, AnAction action) {
		// A taken id is overwritten here; IntelliJ keeps the first action and logs an error.
		actions.put(actionId, action);
	}

	/** The action registered under the id, or null. */
	public AnAction getAction(String actionId) {
		return actions.get(actionId);
	}

	/** Makes a toolbar showing the group's actions. */
	public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
		return new ActionToolbar(place, group, horizontal);
	}

	/** Makes a popup menu showing the group's actions. */
	public ActionPopupMenu createActionPopupMenu(String place, ActionGroup group) {
		return new ActionPopupMenu(place, group);
	}
}
