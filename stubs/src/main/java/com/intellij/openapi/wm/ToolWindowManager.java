// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.wm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ex.ToolWindowEx;

/** The tool windows of a project, registered by the host. */
public class ToolWindowManager {

	private final Map<String, ToolWindow> toolWindows = new ConcurrentHashMap<>();

	/** The manager of the project. */
	public static ToolWindowManager getInstance(Project project) {
		return project.computeComponentIfAbsent(ToolWindowManager.class, ToolWindowManager::new);
	}

	/** Registers a new tool window with the id as title (called by the host). */
	public ToolWindow registerToolWindow(String id) {
		ToolWindow toolWindow = new ToolWindowEx(id);
		toolWindows.put(id, toolWindow);
		return toolWindow;
	}

	/** The tool window with the id, or null. */
	public ToolWindow getToolWindow(String id) {
		return toolWindows.get(id);
	}
}
