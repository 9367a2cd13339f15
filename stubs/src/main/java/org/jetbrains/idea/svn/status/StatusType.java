// Stand-in for the IntelliJ svn4idea plug-in API (not served by Maven Central): only the members the plug-in uses.
package org.jetbrains.idea.svn.status;

/** The status of a working copy item. */
public enum StatusType {
	/** Added. */
	STATUS_ADDED,
	/** Not versioned. */
	STATUS_UNVERSIONED,
	/** Modified. */
	STATUS_MODIFIED,
	/** Deleted. */
	STATUS_DELETED,
	/** Missing. */
	STATUS_MISSING
}
