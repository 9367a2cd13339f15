package com.melnevo.index.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializes data whose strings repeat often: every string is stored once in a pool at the start of the data, and
 * the data itself refers to the strings by their index in the pool. Subclasses register all strings with
 * {@link #addString(String)} before calling {@link #serialize()}, and write their data in
 * {@link #serializeData(DataOutputStream)} using {@link #writeString(String, DataOutputStream)}. The data is read
 * back with a {@link StringPoolDeserializer}.
 */
public abstract class StringPoolSerializer {

	/** Index written for a null string. */
	/* package */ static final int NULL_INDEX = -1;

	/** The pooled strings in the order of their indices. */
	private final List<String> strings = new ArrayList<>();

	/** The index of each pooled string. */
	private final Map<String, Integer> indices = new HashMap<>();

	/** Adds a string to the pool (if not yet contained). Null strings need not be added. */
	public void addString(String string) {
		if (string != null && !indices.containsKey(string)) {
			indices.put(string, strings.size());
			strings.add(string);
		}
	}

	/** Serializes the string pool followed by the data written by {@link #serializeData(DataOutputStream)}. */
	public byte[] serialize() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream dos = new DataOutputStream(bytes)) {
			dos.writeInt(strings.size());
			for (String string : strings) {
				dos.writeUTF(string);
			}
			serializeData(dos);
		} catch (IOException e) {
			throw new UncheckedIOException("Serialization to memory failed", e);
		}
		return bytes.toByteArray();
	}

	/** Writes the data; strings are written with {@link #writeString(String, DataOutputStream)}. */
	protected abstract void serializeData(DataOutputStream dos) throws IOException;

	/** Writes a reference to the given string, which must have been added to the pool (or be null). */
	protected void writeString(String string, DataOutputStream dos) throws IOException {
		if (string == null) {
			dos.writeInt(NULL_INDEX);
			return;
		}
		Integer index = indices.get(string);
		if (index == null) {
			throw new IllegalStateException("String was not added to the pool before serialization: " + string);
		}
		dos.writeInt(index);
	}
}
