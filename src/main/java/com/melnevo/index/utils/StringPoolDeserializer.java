package com.melnevo.index.utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads data written by a {@link StringPoolSerializer}: first the string pool, then the data, which subclasses read
 * in {@link #deserializeData(DataInputStream)} using {@link #readString(DataInputStream)} for the strings.
 */
public abstract class StringPoolDeserializer {

	/** The pooled strings, read before the data. */
	private String[] strings = new String[0];

	/** Reads the string pool and then the data from the given bytes. */
	public void deserialize(byte[] data) {
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(data))) {
			int size = din.readInt();
			strings = new String[size];
			for (int i = 0; i < size; i++) {
				strings[i] = din.readUTF();
			}
			deserializeData(din);
		} catch (IOException e) {
			throw new UncheckedIOException("Malformed string pool data", e);
		}
	}

	/** Reads the data; strings are read with {@link #readString(DataInputStream)}. */
	protected abstract void deserializeData(DataInputStream din) throws IOException;

	/** Reads a string reference and returns the referenced pool string (or null). */
	protected String readString(DataInputStream din) throws IOException {
		int index = din.readInt();
		if (index == StringPoolSerializer.NULL_INDEX) {
			return null;
		}
		if (index < 0 || index >= strings.length) {
			throw new IOException("Invalid string pool index " + index + " (pool size " + strings.length + ")");
		}
		return strings[index];
	}
}
