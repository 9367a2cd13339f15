/*
 * Builds the Findings tool window's content only after indexing finishes and the project leaves
 * dumb mode. At that point it creates a FindingsToolWindow and initialises it with the given tool
 * window.
 */
package com.melnevo.ide.intellij.findings.window;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;

import org.jetbrains.annotations.NotNull;

/** Creates the Findings tool window. */
public class FindingsToolWindowFactory implements ToolWindowFactory {

	public static final String TOOL_WINDOW_ID = "Findings";

	@Override
	public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
		DumbService.getInstance(project)
				.runWhenSmart(() -> new FindingsToolWindow(project).initToolWindow(toolWindow));
	}
}
