// Stand-in for the Atlassian Crowd REST client API (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.crowd.exception;

/** Crowd failure: ApplicationPermissionException. */
public class ApplicationPermissionException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ApplicationPermissionException(String message) {
		super(message);
	}
}
