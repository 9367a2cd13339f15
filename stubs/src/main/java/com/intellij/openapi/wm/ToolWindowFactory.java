// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

/** Fills a tool window declared in plugin.xml. */
public interface ToolWindowFactory {

	/** Fills the tool window of the project. */
	void createToolWindowContent(Project project, ToolWindow toolWindow);
}
