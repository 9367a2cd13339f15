// Stand-in for the Atlassian JWT library (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.jwt;

/** A decoded and verified JSON web token. */
public interface Jwt {

	/** Returns the issuer ("iss" claim). */
	String getIssuer();
}
