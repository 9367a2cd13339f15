// Stand-in for the IntelliJ svn4idea plug-in API (not served by Maven Central): only the members the plug-in uses.
package org.jetbrains.idea.svn.api;

/** How deep an operation goes. */
public enum Depth {
	/** The whole tree. */
	INFINITY
}
