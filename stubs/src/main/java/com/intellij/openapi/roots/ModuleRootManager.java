// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.roots;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

/** The content entries of a module, added by the host. */
public class ModuleRootManager {

	private final List<ContentEntry> contentEntries = new CopyOnWriteArrayList<>();

	/** The root manager of the module. */
	public static ModuleRootManager getInstance(Module module) {
		return module.computeComponentIfAbsent(ModuleRootManager.class, ModuleRootManager::new);
	}

	/** The content entries. */
	public ContentEntry[] getContentEntries() {
		return contentEntries.toArray(new ContentEntry[0]);
	}

	/** Adds a content entry rooted at the folder (called by the host). */
	public ContentEntry addContentEntry(VirtualFile root) {
		ContentEntry entry = new ContentEntry(root);
		contentEntries.add(entry);
		return entry;
	}
}
