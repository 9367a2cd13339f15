// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** A place in a file to open in an editor. */
public class OpenFileDescriptor {

	private final VirtualFile file;

	private final int line;

	/** Creates the descriptor for the 0-based line; the stand-in editor has no caret, so the column is not kept. */
	public OpenFileDescriptor(Project project, VirtualFile file, int line, int column) {
		this.file = file;
		this.line = line;
	}

	/** The file. */
	public VirtualFile getFile() {
		return file;
	}

	/** The 0-based line. */
	public int getLine() {
		return line;
	}

	/** Opens the file in an editor of the project; returns whether it could. */
	public boolean navigateInEditor(Project project, boolean requestFocus) {
		return FileEditorManager.getInstance(project).openTextEditor(this, requestFocus) != null;
	}
}
