// Stand-in for the IntelliJ svn4idea plug-in API (not served by Maven Central): only the members the plug-in uses.
package org.jetbrains.idea.svn.status;

import java.io.File;
import java.util.function.Consumer;

import org.jetbrains.idea.svn.api.Depth;
import org.jetbrains.idea.svn.commandLine.SvnBindException;

/** Runs "svn status". */
public interface StatusClient {

	/** Gives the status of each item under the path to the handler. */
	void doStatus(File path, Depth depth, boolean remote, boolean reportAll, boolean includeIgnored,
			boolean collectParentExternals, Consumer<Status> handler) throws SvnBindException;
}
