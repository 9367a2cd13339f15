package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A growable list of primitive ints, stored compactly. Serialized to JSON as an array of numbers.
 */
public class IntList implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The values; only the first {@link #size} are used. */
	private int[] values;

	/** The number of values. */
	private int size;

	/** Creates an empty list. */
	public IntList() {
		values = new int[8];
	}

	/** Creates a list holding the given values. */
	@JsonCreator
	public IntList(int[] values) {
		this.values = values.clone();
		size = values.length;
	}

	/** Appends the value. */
	public void add(int value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, Math.max(8, size * 2));
		}
		values[size++] = value;
	}

	/** Returns the value at the index. */
	public int get(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index " + index + " for size " + size);
		}
		return values[index];
	}

	/** Returns the number of values. */
	public int getSize() {
		return size;
	}

	/** Returns whether the list holds no value. */
	public boolean isEmpty() {
		return size == 0;
	}

	/** Returns the values as a new list of boxed integers. */
	public List<Integer> getAsList() {
		List<Integer> list = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			list.add(values[i]);
		}
		return list;
	}

	/** Returns a copy of the values as an array. */
	@JsonValue
	public int[] toArray() {
		return Arrays.copyOf(values, size);
	}
}
