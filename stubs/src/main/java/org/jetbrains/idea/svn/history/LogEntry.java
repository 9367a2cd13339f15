// Stand-in for the IntelliJ svn4idea plug-in API (not served by Maven Central): only the members the plug-in uses.
package org.jetbrains.idea.svn.history;

import java.util.Map;

/** A commit of "svn log". */
public class LogEntry {

	private final long revision;

	private final Map<String, LogEntryPath> changedPaths;

	/** Creates the entry; the changed paths are keyed by path. */
	public LogEntry(long revision, Map<String, LogEntryPath> changedPaths) {
		this.revision = revision;
		this.changedPaths = Map.copyOf(changedPaths);
	}

	/** The revision. */
	public long getRevision() {
		return revision;
	}

	/** The changed paths keyed by path. */
	public Map<String, LogEntryPath> getChangedPaths() {
		return changedPaths;
	}
}
