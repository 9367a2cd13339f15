// Stand-in for the IntelliJ svn4idea plug-in API (not served by Maven Central): only the members the plug-in uses.
package org.jetbrains.idea.svn.status;

import java.net.URI;

import org.jetbrains.idea.svn.api.NodeKind;
import org.jetbrains.idea.svn.checkin.CommitInfo;

/** The status of a working copy item, from "svn status". */
public class Status {

	private final URI url;

	private final NodeKind nodeKind;

	private final StatusType itemStatus;

	private final CommitInfo commitInfo;

	/** Creates the status. */
	public Status(URI url, NodeKind nodeKind, StatusType itemStatus, CommitInfo commitInfo) {
		this.url = url;
		this.nodeKind = nodeKind;
		this.itemStatus = itemStatus;
		this.commitInfo = commitInfo;
	}

	/** The repository URL of the item. */
	public URI getUrl() {
		return url;
	}

	/** The node kind. */
	public NodeKind getNodeKind() {
		return nodeKind;
	}

	/** The item status. */
	public StatusType getItemStatus() {
		return itemStatus;
	}

	/** The item's last commit. */
	public CommitInfo getCommitInfo() {
		return commitInfo;
	}

	@Override
	public String toString() {
		return itemStatus + " " + url;
	}
}
