// Stand-in for the Atlassian JWT library (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.jwt.reader;

/** Decides whether tokens of an issuer are accepted at all. */
public interface JwtIssuerValidator {

	/** Returns whether the issuer is known. */
	boolean isValid(String issuer);
}
