// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.roots;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.intellij.openapi.vfs.VirtualFile;

/** A content root of a module with its excluded folders. */
public class ContentEntry {

	private final VirtualFile file;

	private final List<VirtualFile> excludeFolders = new CopyOnWriteArrayList<>();

	/* package */ ContentEntry(VirtualFile file) {
		this.file = file;
	}

	/** The content root folder. */
	public VirtualFile getFile() {
		return file;
	}

	/** The excluded folders. */
	public VirtualFile[] getExcludeFolderFiles() {
		return excludeFolders.toArray(new VirtualFile[0]);
	}

	/** Excludes a folder (called by the host). */
	public void addExcludeFolder(VirtualFile folder) {
		excludeFolders.add(folder);
	}
}
