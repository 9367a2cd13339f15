// Stand-in for the IntelliJ svn4idea plug-in API (not served by Maven Central): only the members the plug-in uses.
package org.jetbrains.idea.svn.history;

import org.jetbrains.idea.svn.api.NodeKind;

/** A path changed by a commit. */
public class LogEntryPath {

	private final String path;

	private final char type;

	private final NodeKind nodeKind;

	/** Creates the entry; type is 'A', 'D', 'M' or 'R'. */
	public LogEntryPath(String path, char type, NodeKind nodeKind) {
		this.path = path;
		this.type = type;
		this.nodeKind = nodeKind;
	}

	/** The repository path. */
	public String getPath() {
		return path;
	}

	/** The change type. */
	public char getType() {
		return type;
	}

	/** The node kind. */
	public NodeKind getNodeKind() {
		return nodeKind;
	}

	@Override
	public String toString() {
		return type + " " + path;
	}
}
