// Stand-in for the Atlassian Crowd REST client API (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.crowd.exception;

/** Crowd failure: OperationFailedException. */
public class OperationFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public OperationFailedException(String message) {
		super(message);
	}
}
