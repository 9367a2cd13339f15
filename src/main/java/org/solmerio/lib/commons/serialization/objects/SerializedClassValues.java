package org.solmerio.lib.commons.serialization.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data of one class of an object's hierarchy: the values of the class's fields (boxed primitives, or entity
 * handles for object fields) and the data the class's writeObject method wrote after them (block data as byte[],
 * entity handles as Integer).
 */
public class SerializedClassValues {

	/** The field values, in the order of the class's fields. */
	private final List<Object> values;

	/** The data after the field values. */
	private final List<Object> postFieldData = new ArrayList<>();

	/** Creates values for the given number of fields, all null until set. */
	public SerializedClassValues(int size) {
		values = new ArrayList<>(Collections.nCopies(size, null));
	}

	/** Returns the number of values. */
	public int size() {
		return values.size();
	}

	/** Returns the value at the index. */
	public Object getValue(int index) {
		return values.get(index);
	}

	/** Sets the value at the index. */
	public void setValue(int index, Object value) {
		values.set(index, value);
	}

	/** Inserts a value at the index (for a field added to the class). */
	public void insertValue(int index, Object value) {
		values.add(index, value);
	}

	/** Removes the value at the index (for a field removed from the class). */
	public void removeValue(int index) {
		values.remove(index);
	}

	/** Returns the (mutable) data written after the field values. */
	public List<Object> getPostFieldData() {
		return postFieldData;
	}
}
