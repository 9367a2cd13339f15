package org.solmerio.engine.persistence.store.util;

import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A key usable for all main store KVStores. This is just an adapter class around {@link ByteArrayWrapper}, but it adds
 * some utility methods around a byte array.
 */
@IndexValueClass(containedInBackup = true)
public class StorageKey
		extends ByteArrayWrapper {

	/** Serial version uid. */
	private static final long serialVersionUID = 1;

	/** Create a new key. */
	public StorageKey(byte[] key) {
		super(key);
	}

	/** Create a key from a string. */
	public StorageKey(String key) {
		super(StringUtils.stringToBytes(key));
	}

	/** Returns the key. */
	public byte[] getKey() {
		return getBytes();
	}

	/** Returns the key as String rather than byte array. */
	public String getAsString() {
		// Decodes the raw bytes back to text; only meaningful for keys built from strings.
		return StringUtils.bytesToString(array);
	}

	// CHECKSTYLE:OFF equals/hashcode implemented by {@link ByteArrayWrapper}
	@Override
	public boolean equals(Object o) {
		// Requires both sides to be StorageKey, so it never equals a plain ByteArrayWrapper with
		// the same bytes.
		return o instanceof StorageKey && super.equals(o);
	}

	protected boolean canEqual(Object other) {
		return other instanceof StorageKey;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
	// CHECKSTYLE:ON

	@Override
	public String toString() {
		return getAsString();
	}

}
