// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** Common data keys. */
public class CommonDataKeys {

	/** The project. */
	public static final DataKey<Project> PROJECT = DataKey.create("project");

	/** The selected file. */
	public static final DataKey<VirtualFile> VIRTUAL_FILE = DataKey.create("virtualFile");

	/** The selected files. */
	public static final DataKey<VirtualFile[]> VIRTUAL_FILE_ARRAY = DataKey.create("virtualFileArray");

	/** Only for subclasses. */
	protected CommonDataKeys() {
	}
}
