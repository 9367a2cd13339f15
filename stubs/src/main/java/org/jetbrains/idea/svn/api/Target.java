// Stand-in for the IntelliJ svn4idea plug-in API (not served by Maven Central): only the members the plug-in uses.
package org.jetbrains.idea.svn.api;

import java.io.File;

/** The target of an operation: a working copy path. */
public final class Target {

	private final File file;

	private Target(File file) {
		this.file = file;
	}

	/** The target for the path. */
	public static Target on(File file) {
		return new Target(file);
	}

	/** The path. */
	public File getFile() {
		return file;
	}

	@Override
	public String toString() {
		return file.getPath();
	}
}
