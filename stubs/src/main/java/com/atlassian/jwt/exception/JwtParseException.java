// Stand-in for the Atlassian JWT library (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.jwt.exception;

/** JWT failure: JwtParseException. */
public class JwtParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JwtParseException(String message) {
		super(message);
	}
}
