// Stand-in for the IntelliJ svn4idea plug-in API (not served by Maven Central): only the members the plug-in uses.
package org.jetbrains.idea.svn.api;

import org.jetbrains.idea.svn.history.HistoryClient;
import org.jetbrains.idea.svn.info.InfoClient;
import org.jetbrains.idea.svn.status.StatusClient;

/** Makes the Subversion clients of a working copy. */
public interface ClientFactory {

	/** A client for "svn info". */
	InfoClient createInfoClient();

	/** A client for "svn log". */
	HistoryClient createHistoryClient();

	/** A client for "svn status". */
	StatusClient createStatusClient();
}
