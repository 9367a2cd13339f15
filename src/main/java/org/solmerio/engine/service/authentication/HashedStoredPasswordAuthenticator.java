package org.solmerio.engine.service.authentication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This authenticator is keyed in the {@code UserIndex} as
 * {@value #AUTHENTICATOR_NAME}. The authenticator parameter contains the SHA-512
 * hash of password and salt.
 */
public class HashedStoredPasswordAuthenticator extends AuthenticatorBase {

	/** Name of the authenticator. */
	public static final String AUTHENTICATOR_NAME = "HashedStored";

	/** Hashing algorithm. Set to SHA-512 on first use. */
	private static MessageDigest digest;

	/** The salt separator. */
	public static final String SALT_SEPARATOR = "_";

	/** The salt length. */
	public static final int SALT_LENGTH = 32;

	/** Random number generator initialized on first use. */
	private static Random saltGenerator;

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return AUTHENTICATOR_NAME;
	}

	/** {@inheritDoc} */
	@Override
	public boolean authenticate(User user, String password, String authentication,
			ServerOptionIndex optionIndex) {
		// The stored value has the form hash_salt; anything that does not split into exactly two
		// parts is treated as an unsalted hash of the password alone.
		String[] authenticationParts = authentication.split(SALT_SEPARATOR);
		if (authenticationParts.length == 2) {
			String hash = authenticationParts[0];
			String salt = authenticationParts[1];
			// The salt is appended to the password before hashing, matching the order used in
			// generateNewAuthenticator.
			return hash.equals(hash(password + salt));
		}

		// legacy authentication without salt
		return authentication.equals(hash(password));
	}

	/**
	 * Returns the hash of the given string. Returns same value for the same
	 * value.
	 */
	public static synchronized String hash(String password) {
		// The digest is created lazily and shared; the method is synchronized because a
		// MessageDigest keeps state between calls.
		if (digest == null) {
			try {
				digest = MessageDigest.getInstance("SHA-512");
			} catch (NoSuchAlgorithmException e) {
				// cannot happen since each Java has to come with SHA-512
				throw new AssertionError("Each Java should come with SHA-512 installed!");
			}
		}
		// Reset before use so no leftover input from an earlier call is mixed into this hash.
		digest.reset();
		return StringUtils.encodeAsHex(digest.digest(StringUtils.stringToBytes(password)));
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean allowsPasswordChanges() {
		return true;
	}

	@Override
	public boolean allowsSwitching() {
		return true;
	}

	/**
	 * This method is used to generate a (actually pseudo-random) salt used to
	 * make rainbow-tables less useful.
	 * 
	 * @param length
	 *            length of the salt to be generated in bytes
	 * @return salt as hex-string
	 */
	public static synchronized String generateSalt(int length) {
		// Created on first use and then reused by every later call.
		if (saltGenerator == null) {
			saltGenerator = new SecureRandom();
		}

		// Each byte becomes two hex characters, so a length of 32 yields a 64 character salt.
		byte[] saltBytes = new byte[length];
		saltGenerator.nextBytes(saltBytes);

		return StringUtils.encodeAsHex(saltBytes);
	}

	/** {@inheritDoc} */
	@Override
	public String generateNewAuthenticator(String newPassword) {
		String salt = generateSalt(SALT_LENGTH);
		String hash = hash(newPassword + salt);
		// The result is prefixed with the identifier and SEPARATOR, e.g.
		// HashedStored:<hash>_<salt>; the hex salt never contains the underscore, so the split in
		// authenticate sees two parts.
		return getAuthenticatorIdentifier() + ":" + hash + SALT_SEPARATOR + salt;
	}

	/** {@inheritDoc} */
	@Override
	public String sanitizeAuthenticator(String authenticationParameters) {
		// Always returns the same fixed text so that no hash or salt reaches other users.
		return "anonymized";
	}

}
