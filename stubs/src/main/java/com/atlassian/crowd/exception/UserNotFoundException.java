// Stand-in for the Atlassian Crowd REST client API (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.crowd.exception;

/** Crowd failure: UserNotFoundException. */
public class UserNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UserNotFoundException(String message) {
		super(message);
	}
}
