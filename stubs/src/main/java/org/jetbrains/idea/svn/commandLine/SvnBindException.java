// Stand-in for the IntelliJ svn4idea plug-in API (not served by Maven Central): only the members the plug-in uses.
package org.jetbrains.idea.svn.commandLine;

import com.intellij.openapi.vcs.VcsException;

/** A failure of a Subversion client. */
public class SvnBindException extends VcsException {

	private static final long serialVersionUID = 1L;

	/** Creates the exception. */
	public SvnBindException(String message) {
		super(message);
	}

	/** Creates the exception with a cause. */
	public SvnBindException(Throwable cause) {
		super(cause);
	}
}
