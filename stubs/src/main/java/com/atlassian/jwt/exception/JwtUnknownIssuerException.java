// Stand-in for the Atlassian JWT library (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.jwt.exception;

/** JWT failure: JwtUnknownIssuerException. */
public class JwtUnknownIssuerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JwtUnknownIssuerException(String message) {
		super(message);
	}
}
