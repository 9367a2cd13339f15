// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.vcs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** The VCS roots of a project, registered by the host. */
public class ProjectLevelVcsManager {

	private final Map<VirtualFile, AbstractVcs<?>> vcsByRoot = new ConcurrentHashMap<>();

	/** The manager of the project. */
	public static ProjectLevelVcsManager getInstance(Project project) {
		return project.computeComponentIfAbsent(ProjectLevelVcsManager.class, ProjectLevelVcsManager::new);
	}

	/** Registers the folder as a root versioned by the VCS (called by the host). */
	public void addVcsRoot(VirtualFile root, AbstractVcs<?> vcs) {
		vcsByRoot.put(root, vcs);
	}

	/** The VCS whose root the folder is, or null. */
	public AbstractVcs<?> findVersioningVcs(VirtualFile file) {
		// Only exact roots match here; the platform also matches files inside a root.
		return vcsByRoot.get(file);
	}
}
