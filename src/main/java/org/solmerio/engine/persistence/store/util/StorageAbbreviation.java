package org.solmerio.engine.persistence.store.util;

import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * The abbreviation of a string in a storage system: a positive integer id, which is stored in four bytes (big endian,
 * so that the byte order follows the id order).
 *
 * @see IStorageAbbreviator
 */
public final class StorageAbbreviation {

	/** The number of bytes of the serialized form. */
	public static final int BYTES = Integer.BYTES;

	/** The id. */
	private final int id;

	/** Constructor. */
	private StorageAbbreviation(int id) {
		this.id = id;
	}

	/** Creates the abbreviation with the given id. */
	public static StorageAbbreviation of(int id) {
		return new StorageAbbreviation(id);
	}

	/** Creates the abbreviation from its serialized form (see {@link #toByteArray()}). */
	public static StorageAbbreviation of(byte[] bytes) {
		return new StorageAbbreviation(ByteArrayUtils.byteArrayToInt(bytes));
	}

	/** Reads an abbreviation from the four bytes starting at the given offset. */
	public static StorageAbbreviation readFrom(byte[] bytes, int offset) {
		return new StorageAbbreviation(ByteArrayUtils.getIntFromByteArray(bytes, offset));
	}

	/** Returns the id. */
	public int getId() {
		return id;
	}

	/** Returns the serialized form (four bytes). */
	public byte[] toByteArray() {
		return ByteArrayUtils.intToByteArray(id);
	}

	/**
	 * Writes the serialized form into the target array, starting at the given offset.
	 *
	 * @return the number of bytes written.
	 */
	public int writeTo(byte[] target, int offset) {
		ByteArrayUtils.putIntIntoByteArray(target, offset, id);
		return BYTES;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof StorageAbbreviation abbreviation && abbreviation.id == id;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Integer.hashCode(id);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "#" + id;
	}
}
