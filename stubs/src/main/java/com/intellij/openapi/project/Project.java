// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.project;

import java.io.File;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

/** A project with a name and a base folder; the host creates it and registers its components. */
public class Project extends ComponentManager implements Disposable {

	private final String name;

	private final String basePath;

	private volatile boolean disposed;

	/** Creates a project whose base folder is at the path. */
	public Project(String name, String basePath) {
		this.name = name;
		this.basePath = new File(basePath).getAbsolutePath().replace(File.separatorChar, '/');
	}

	/** The project name. */
	public String getName() {
		return name;
	}

	/** The absolute path of the base folder with '/' as separator. */
	public String getBasePath() {
		return basePath;
	}

	/** The base folder, or null if it does not exist. */
	public VirtualFile getBaseDir() {
		return LocalFileSystem.getInstance().findFileByPath(basePath);
	}

	/** Whether the project was closed. */
	public boolean isDisposed() {
		return disposed;
	}

	@Override
	public void dispose() {
		disposed = true;
	}

	@Override
	public String toString() {
		return "Project " + name;
	}
}
