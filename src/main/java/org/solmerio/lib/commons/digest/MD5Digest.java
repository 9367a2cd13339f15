package org.solmerio.lib.commons.digest;

import java.security.MessageDigest;

import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An MD5 digest (16 bytes) usable as key in hash based collections. Equality, hash code and order are those of the
 * digest bytes.
 */
public class MD5Digest extends ByteArrayWrapper {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The number of bytes of an MD5 digest. */
	public static final int MD5_BYTES = 16;

	/** Creates the digest of all data passed to the given MD5 message digest, which is reset by this. */
	public MD5Digest(MessageDigest digest) {
		this(digest.digest());
	}

	/** Wraps the given digest bytes (not copied). */
	public MD5Digest(byte[] digestBytes) {
		super(digestBytes);
		if (digestBytes.length != MD5_BYTES) {
			throw new IllegalArgumentException("An MD5 digest has " + MD5_BYTES + " bytes, not " + digestBytes.length);
		}
	}

	/** Returns the digest as lower case hex string. */
	@Override
	public String toString() {
		return StringUtils.encodeAsHex(array);
	}
}
