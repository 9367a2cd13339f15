// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

/** Finds the open project of a file among the projects the host opened. */
public class ProjectLocator {

	private static final ProjectLocator INSTANCE = new ProjectLocator();

	private final List<Project> projects = new CopyOnWriteArrayList<>();

	/** The locator. */
	public static ProjectLocator getInstance() {
		return INSTANCE;
	}

	/** Adds an opened project (called by the host). */
	public void addProject(Project project) {
		projects.add(project);
	}

	/** The first open project whose base folder or content roots contain the file, or null. */
	public Project guessProjectForFile(VirtualFile file) {
		if (file == null) {
			return null;
		}
		for (Project project : projects) {
			if (project.isDisposed()) {
				continue;
			}
			VirtualFile baseDir = LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
			if ((baseDir != null && VfsUtilCore.isAncestor(baseDir, file, false))
					|| ProjectRootManager.getInstance(project).getFileIndex().getContentRootForFile(file) != null) {
				return project;
			}
		}
		return null;
	}
}
