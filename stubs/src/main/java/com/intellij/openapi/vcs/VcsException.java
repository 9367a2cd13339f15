// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.vcs;

/** A failure of a version control operation. */
public class VcsException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception. */
	public VcsException(String message) {
		super(message);
	}

	/** Creates the exception with a cause. */
	public VcsException(Throwable cause) {
		super(cause);
	}
}
