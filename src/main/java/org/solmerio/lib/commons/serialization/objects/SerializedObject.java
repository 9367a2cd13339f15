package org.solmerio.lib.commons.serialization.objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * A serialized object: its class and one {@link SerializedClassValues} per class of its hierarchy, from the topmost
 * serializable superclass down to its class (the order of {@link #getPlainClassHierarchy()}).
 */
public class SerializedObject extends SerializedEntityBase {

	/** Handle of the class descriptor. */
	private final int classHandle;

	/** The data per class of the hierarchy. */
	private final List<SerializedClassValues> fieldSets;

	/** Creates the object in the pool; the list of field sets is kept (not copied). */
	public SerializedObject(int classHandle, List<SerializedClassValues> fieldSets, SerializedEntityPool pool) {
		super(pool);
		this.classHandle = classHandle;
		this.fieldSets = fieldSets;
	}

	/** Returns the handle of the class descriptor. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the data per class of the hierarchy. */
	public List<SerializedClassValues> getFieldSets() {
		return fieldSets;
	}

	/** Returns the data of the class at the index of {@link #getPlainClassHierarchy()}. */
	public SerializedClassValues getFieldSet(int index) {
		return fieldSets.get(index);
	}

	/** Returns the class descriptors of the hierarchy, from the topmost serializable superclass down to the class. */
	public List<SerializedClass> getPlainClassHierarchy() {
		List<SerializedClass> hierarchy = new ArrayList<>();
		int handle = classHandle;
		while (handle != 0) {
			SerializedClass serializedClass;
			try {
				serializedClass = getPool().getEntity(handle, SerializedClass.class);
			} catch (IOException e) {
				throw new IllegalStateException("Broken class hierarchy of object " + getHandle(), e);
			}
			hierarchy.add(0, serializedClass);
			handle = serializedClass.getSuperClassHandle();
		}
		return hierarchy;
	}

	/**
	 * Returns the value of the field with the name (a boxed primitive or an entity handle), looked up from the class
	 * upwards.
	 *
	 * @throws IOException
	 *             if no class of the hierarchy has the field.
	 */
	public Object getFieldValue(String fieldName) throws IOException {
		int[] position = findField(fieldName);
		return fieldSets.get(position[0]).getValue(position[1]);
	}

	/**
	 * Sets the value of the field with the name (a boxed primitive or an entity handle), looked up from the class
	 * upwards.
	 *
	 * @throws IOException
	 *             if no class of the hierarchy has the field.
	 */
	public void setFieldValue(String fieldName, Object value) throws IOException {
		int[] position = findField(fieldName);
		fieldSets.get(position[0]).setValue(position[1], value);
	}

	/** Returns the indexes of the field set and of the value of the field. */
	private int[] findField(String fieldName) throws IOException {
		List<SerializedClass> hierarchy = getPlainClassHierarchy();
		for (int i = Math.min(hierarchy.size(), fieldSets.size()) - 1; i >= 0; i--) {
			int index = hierarchy.get(i).getFieldIndex(fieldName);
			if (index >= 0) {
				return new int[] { i, index };
			}
		}
		throw new IOException("Object of class " + hierarchy.get(hierarchy.size() - 1).getName() + " has no field "
				+ fieldName);
	}
}
