package org.solmerio.engine.index.license;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Common functionality for license management.
 */
public class LicenseUtil {

	/** Format used to store dates in licenses. */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");

	/** Random algorithm used. */
	private static final String SECURE_RANDOM_ALGORITHM = "SHA1PRNG";

	/** Signature algorithm used. */
	private static final String SIGNATURE_ALGORITHM = "SHA1withDSA";

	/**
	 * Algorithm used for constructing keys from their encoded forms and for
	 * generating key pairs.
	 */
	private static final String KEY_FACTORY_ALGORITHM = "DSA";

	/** Creates an instance of the signature algorithm */
	public static Signature createSignature() throws NoSuchAlgorithmException {
		return Signature.getInstance(SIGNATURE_ALGORITHM);
	}

	/** Creates an instance of the key factory */
	public static KeyFactory createKeyFactory() throws NoSuchAlgorithmException {
		return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
	}

	/** Returns the algorithm for securely generating random numbers */
	public static SecureRandom getSecureRandomAlgorithm()
			throws NoSuchAlgorithmException {
		return SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM);
	}

	/** Returns the key pair algorithm used */
	public static KeyPairGenerator getKeyPairAlgorithm()
			throws NoSuchAlgorithmException {
		// Uses the same DSA name as the key factory so that generated keys can be rebuilt from
		// their encoded form.
		return KeyPairGenerator.getInstance(KEY_FACTORY_ALGORITHM);
	}

	/** Writes a license to a file */
	public static void writeLicenseToFile(License license, File licenseFile)
			throws IOException {
		// The file is overwritten if it exists, and the stream is closed even when writing the
		// license throws.
		try (FileOutputStream fos = new FileOutputStream(licenseFile)) {
			license.write(fos);
		}
	}

	/** Formats a date to a string. */
	public static String formatDate(long time) {
		// SimpleDateFormat is not thread-safe, so every use of the shared DATE_FORMAT synchronizes
		// on it.
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(time);
		}
	}

	/** Formats a date to a string. */
	public static String formatDate(Date date) {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(date);
		}
	}

	/** Parses a date from a string. */
	public static Date parseDate(String date) throws ParseException {
		synchronized (DATE_FORMAT) {
			// The format is lenient by default, so "2020-13-01" rolls over to 2021-01-01. Text
			// after a valid date is ignored, and a string that doesn't start with a date throws
			// ParseException.
			return DATE_FORMAT.parse(date);
		}
	}
}
