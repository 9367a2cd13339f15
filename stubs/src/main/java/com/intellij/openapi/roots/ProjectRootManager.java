// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;

/** Gives the file index of a project. */
public class ProjectRootManager {

	private final ProjectFileIndex fileIndex;

	private ProjectRootManager(Project project) {
		this.fileIndex = new ProjectFileIndex(project);
	}

	/** The root manager of the project. */
	public static ProjectRootManager getInstance(Project project) {
		return project.computeComponentIfAbsent(ProjectRootManager.class, () -> new ProjectRootManager(project));
	}

	/** The file index of the project. */
	public ProjectFileIndex getFileIndex() {
		return fileIndex;
	}
}
