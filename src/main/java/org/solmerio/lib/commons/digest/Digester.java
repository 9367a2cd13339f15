package org.solmerio.lib.commons.digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for computing message digests (hashes). */
public class Digester {

	/** Utility class. */
	private Digester() {
		// no instances
	}

	/** Returns a new MD5 {@link MessageDigest}. */
	public static MessageDigest getMD5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform must support MD5
			throw new IllegalStateException("MD5 is not supported by this Java platform", e);
		}
	}

	/** Returns a new SHA-1 {@link MessageDigest}. */
	public static MessageDigest getSHA1() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform must support SHA-1
			throw new IllegalStateException("SHA-1 is not supported by this Java platform", e);
		}
	}

	/** Returns the MD5 digest of the UTF-8 encoding of the given text as lower-case hex string. */
	public static String createMD5Digest(String text) {
		return createMD5Digest(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the MD5 digest of the given texts (in their order, each UTF-8 encoded and followed by a zero byte, so
	 * that the split into texts counts) as lower-case hex string.
	 */
	public static String createMD5Digest(Collection<String> texts) {
		MessageDigest digest = getMD5();
		for (String text : texts) {
			digest.update(text.getBytes(StandardCharsets.UTF_8));
			digest.update((byte) 0);
		}
		return StringUtils.encodeAsHex(digest.digest());
	}

	/** Returns the MD5 digest of the given bytes as lower-case hex string. */
	public static String createMD5Digest(byte[] data) {
		return StringUtils.encodeAsHex(getMD5().digest(data));
	}

	/** Returns the MD5 digest (16 bytes) of the given bytes. */
	public static byte[] createBinaryMD5Digest(byte[] data) {
		return getMD5().digest(data);
	}

	/** Returns the SHA-1 digest (20 bytes) of the given bytes. */
	public static byte[] createBinarySHA1Digest(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException e) {
			// every Java platform must support SHA-1
			throw new IllegalStateException("SHA-1 is not supported by this Java platform", e);
		}
	}
}
