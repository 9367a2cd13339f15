// Stand-in for the Atlassian JWT library (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.jwt.exception;

/** JWT failure: JwtVerificationException. */
public class JwtVerificationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JwtVerificationException(String message) {
		super(message);
	}
}
