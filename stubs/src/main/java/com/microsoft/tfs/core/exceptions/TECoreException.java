// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.exceptions;

/** Failure of the TFS client. */
public class TECoreException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TECoreException(String message) {
		super(message);
	}
}