package org.solmerio.engine.service.authentication;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class for security related methods.
 */
public class SecurityUtils {

	/** Prefix for HTTP Basic Auth header. */
	private static final String BASIC_AUTHENTICATION_PREFIX = "Basic ";

	/** Default character set used for basic authentication. */
	private static final Charset AUTHENTICATION_DEFAULT_ENCODING = StandardCharsets.ISO_8859_1;

	/**
	 * Separates username and password in basic authentication strings
	 * (username:password).
	 */
	/* package */static final String USERNAME_PASSWORD_SEPARATOR = ":";

	/** Secure random instance. */
	private static final SecureRandom RANDOM = getSecureRandom();

	/** Returns a new SHA1PRNG secure random. */
	public static SecureRandom getSecureRandom() {
		try {
			// A fixed algorithm is requested by name; its absence is treated as impossible.
			return SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError("Standard secure random algorithm SAH1PRNG not found!", e);
		}
	}

	/** Creates a random key of the given number of characters length. */
	public static String getRandomString(int length) {
		CCSMAssert.isTrue(length > 0, "Length must be positive");
		// Twice as many bytes are generated as characters needed, so enough characters remain
		// after the characters '_' and '-' are removed.
		byte[] buffer = new byte[length * 2];
		RANDOM.nextBytes(buffer);
		String encoded = Base64.encodeBase64URLSafeString(buffer);
		// assure that const length is kept.
		encoded = encoded.replaceAll("[_-]", "");

		if (encoded.length() < length) {
			// in this case just redo the random generation
			return getRandomString(length);
		}
		encoded = encoded.substring(0, length);
		return encoded;
	}

	/**
	 * Creates a HTTP Basic Auth header value for the given credentials, i.e.
	 * "Basic Base64(username:accessKey)".
	 */
	public static String getBasicAuthenticationHeader(String username, String accessKey) {
		String userAndPass = username + USERNAME_PASSWORD_SEPARATOR + accessKey;
		// The credentials are encoded as ISO-8859-1, matching the decoding in
		// getBasicAuthenticationCredentials.
		byte[] encoded = Base64.encodeBase64(userAndPass.getBytes(AUTHENTICATION_DEFAULT_ENCODING));
		// Base64 output is ASCII, so decoding it as UTF-8 is lossless.
		return BASIC_AUTHENTICATION_PREFIX + new String(encoded, StandardCharsets.UTF_8);
	}

	/**
	 * Attempts to parse username and password from the given HTTP Basic Auth
	 * header value, i.e. the inverse of
	 * {@link #getBasicAuthenticationHeader(String, String)}. Returns the
	 * username as first and the password as second member of the returned pair.
	 * Returns <code>null</code> if the input is <code>null</code>, does not
	 * start with {@code BASIC_AUTHENTICATION_PREFIX} or contains no
	 * username/password separator.
	 */
	public static Pair<String, String> getBasicAuthenticationCredentials(String authHeader) {
		if (authHeader != null && authHeader.startsWith(BASIC_AUTHENTICATION_PREFIX)) {
			// strip prefix
			String userAndPass = StringUtils.stripPrefix(authHeader, BASIC_AUTHENTICATION_PREFIX);

			byte[] decoded = Base64.decodeBase64(userAndPass);
			// If the decoded text has no ':' separator, splitUsernameAndPassword returns null.
			return splitUsernameAndPassword(new String(decoded, AUTHENTICATION_DEFAULT_ENCODING));
		}
		return null;
	}

	/**
	 * Splits the given String into a pair of username and password. Returns
	 * <code>null</code> if the separator is missing.
	 */
	/* package */ static Pair<String, String> splitUsernameAndPassword(String combined) {
		// The limit of 2 splits at the first ':' only, so the password may contain ':'; for
		// example "a:b:c" becomes ("a", "b:c").
		String[] parts = combined.split(USERNAME_PASSWORD_SEPARATOR, 2);
		if (parts.length < 2) {
			return null;
		}
		return new Pair<>(parts[0], parts[1]);
	}
}
