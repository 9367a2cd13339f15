// Stand-in for the IntelliJ svn4idea plug-in API (not served by Maven Central): only the members the plug-in uses.
package org.jetbrains.idea.svn.api;

/** The kind of a versioned node. */
public enum NodeKind {
	/** A file. */
	FILE,
	/** A folder. */
	DIR;

	/** Whether this is a folder. */
	public boolean isDirectory() {
		return this == DIR;
	}
}
