/*
 * Builds the pre-commit results window content for a project. Creation is deferred with
 * DumbService until indexing finishes, and then the window is initialised in the given tool
 * window.
 */
package com.melnevo.ide.intellij.precommit.window;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;

import org.jetbrains.annotations.NotNull;

public class PreCommitToolWindowFactory implements ToolWindowFactory {

	public static final String TOOL_WINDOW_ID = "Pre-Commit Results";

	@Override
	public void createToolWindowContent(
			@NotNull Project project, @NotNull ToolWindow toolWindow) {
		DumbService.getInstance(project).runWhenSmart(
				() -> new PreCommitResultsToolWindow(project).initToolWindow(toolWindow));
	}

}
