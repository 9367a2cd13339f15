package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Wraps a byte array so that it can be used in hash based collections: equality and hash code are based on the
 * contents of the array. The array is not copied, so it must not be changed while wrapped. Wrappers are ordered by
 * comparing the arrays lexicographically, with the bytes taken as unsigned (the order of keys in the stores).
 */
public class ByteArrayWrapper implements Serializable, Comparable<ByteArrayWrapper> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The wrapped array. */
	protected final byte[] array;

	/** Constructor. */
	public ByteArrayWrapper(byte[] array) {
		if (array == null) {
			throw new IllegalArgumentException("Wrapped array may not be null!");
		}
		this.array = array;
	}

	/** Returns the wrapped array (not a copy). */
	public byte[] getBytes() {
		return array;
	}

	/**
	 * Returns whether the given object may be equal to this one. Subclasses that refine equality override this, so
	 * that {@link #equals(Object)} stays symmetric.
	 */
	protected boolean canEqual(Object other) {
		return other instanceof ByteArrayWrapper;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		return obj instanceof ByteArrayWrapper other && other.canEqual(this) && Arrays.equals(array, other.array);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(array);
	}

	/** Compares the arrays lexicographically, with the bytes taken as unsigned. */
	@Override
	public int compareTo(ByteArrayWrapper other) {
		return Arrays.compareUnsigned(array, other.array);
	}

	@Override
	public String toString() {
		return Arrays.toString(array);
	}
}
