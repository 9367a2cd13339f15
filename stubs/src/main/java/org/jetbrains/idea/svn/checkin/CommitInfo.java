// Stand-in for the IntelliJ svn4idea plug-in API (not served by Maven Central): only the members the plug-in uses.
package org.jetbrains.idea.svn.checkin;

import org.jetbrains.idea.svn.api.Revision;

/** The last commit of a node. */
public class CommitInfo {

	private final Revision revision;

	/** Creates the info. */
	public CommitInfo(Revision revision) {
		this.revision = revision;
	}

	/** The revision; invalid if the node was never committed. */
	public Revision getRevision() {
		return revision;
	}
}
