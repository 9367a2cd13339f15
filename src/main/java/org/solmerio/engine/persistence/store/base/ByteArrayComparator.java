package org.solmerio.engine.persistence.store.base;

import java.util.Comparator;

import com.google.common.primitives.UnsignedBytes;

/**
 * Orders byte arrays as the stores order their keys: lexicographically, comparing the bytes as unsigned values (a
 * proper prefix comes first).
 */
public final class ByteArrayComparator implements Comparator<byte[]> {

	/** The instance. */
	public static final ByteArrayComparator INSTANCE = new ByteArrayComparator();

	/** The comparison of Guava doing the work. */
	private static final Comparator<byte[]> UNSIGNED_LEXICOGRAPHICAL = UnsignedBytes.lexicographicalComparator();

	/** Use {@link #INSTANCE}. */
	private ByteArrayComparator() {
		// singleton
	}

	/** {@inheritDoc} */
	@Override
	public int compare(byte[] first, byte[] second) {
		return UNSIGNED_LEXICOGRAPHICAL.compare(first, second);
	}
}
