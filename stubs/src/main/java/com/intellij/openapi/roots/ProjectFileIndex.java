// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

/** Finds files in the content roots of a project's modules. */
public class ProjectFileIndex {

	private final Project project;

	/* package */ ProjectFileIndex(Project project) {
		this.project = project;
	}

	/** The content root containing the file, or null if none does or the file is in an excluded folder. */
	public VirtualFile getContentRootForFile(VirtualFile file) {
		for (Module module : ModuleManager.getInstance(project).getModules()) {
			for (ContentEntry entry : ModuleRootManager.getInstance(module).getContentEntries()) {
				// First containing entry wins; the platform picks the innermost root.
				if (entry.getFile() == null || !VfsUtilCore.isAncestor(entry.getFile(), file, false)) {
					continue;
				}
				for (VirtualFile excluded : entry.getExcludeFolderFiles()) {
					if (VfsUtilCore.isAncestor(excluded, file, false)) {
						return null;
					}
				}
				return entry.getFile();
			}
		}
		return null;
	}
}
