// Stand-in for the Atlassian JWT library (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.jwt.exception;

/** JWT failure: JwtIssuerLacksSharedSecretException. */
public class JwtIssuerLacksSharedSecretException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JwtIssuerLacksSharedSecretException(String message) {
		super(message);
	}
}
