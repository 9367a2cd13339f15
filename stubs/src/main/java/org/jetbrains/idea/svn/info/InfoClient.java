// Stand-in for the IntelliJ svn4idea plug-in API (not served by Maven Central): only the members the plug-in uses.
package org.jetbrains.idea.svn.info;

import java.io.File;

import org.jetbrains.idea.svn.api.Revision;
import org.jetbrains.idea.svn.commandLine.SvnBindException;

/** Runs "svn info". */
public interface InfoClient {

	/** The info of the path at the revision (null: the working copy). */
	Info doInfo(File path, Revision revision) throws SvnBindException;
}
