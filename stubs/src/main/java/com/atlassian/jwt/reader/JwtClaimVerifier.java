// Stand-in for the Atlassian JWT library (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.jwt.reader;

import com.atlassian.jwt.exception.JwtVerificationException;

/** Verifies the value of one required claim. */
public interface JwtClaimVerifier {

	/** Throws if the claim value is not acceptable. */
	void verify(Object claim) throws JwtVerificationException;
}
