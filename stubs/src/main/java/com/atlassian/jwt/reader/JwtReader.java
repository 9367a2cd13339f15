// Stand-in for the Atlassian JWT library (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.jwt.reader;

import java.util.Map;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtVerificationException;

/** Reads and verifies tokens of one issuer. */
public interface JwtReader {

	/** Decodes the token, verifies its signature, time window and the given required claims. */
	Jwt readAndVerify(String jwt, Map<String, ? extends JwtClaimVerifier> requiredClaims)
			throws JwtParseException, JwtVerificationException;
}
