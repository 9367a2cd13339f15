// Stand-in for the IntelliJ svn4idea plug-in API (not served by Maven Central): only the members the plug-in uses.
package org.jetbrains.idea.svn.history;

import java.util.function.Consumer;

import org.jetbrains.idea.svn.api.Revision;
import org.jetbrains.idea.svn.api.Target;

import com.intellij.openapi.vcs.VcsException;

/** Runs "svn log". */
public interface HistoryClient {

	/** Gives the log entries between the revisions to the handler. */
	void doLog(Target target, Revision startRevision, Revision endRevision, boolean stopOnCopy,
			boolean discoverChangedPaths, boolean includeMergedRevisions, long limit, String[] revisionProperties,
			Consumer<LogEntry> handler) throws VcsException;
}
