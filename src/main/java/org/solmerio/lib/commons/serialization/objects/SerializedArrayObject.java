package org.solmerio.lib.commons.serialization.objects;

import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** A serialized array: its class descriptor (e.g. "[I") and elements (boxed primitives or entity handles). */
public class SerializedArrayObject extends SerializedEntityBase {

	/** Handle of the class descriptor. */
	private final int classHandle;

	/** The elements. */
	private final List<Object> elements;

	/** Creates the array in the pool; the element list is kept (not copied). */
	public SerializedArrayObject(int classHandle, List<Object> elements, SerializedEntityPool pool) {
		super(pool);
		this.classHandle = classHandle;
		this.elements = elements;
	}

	/** Returns the handle of the class descriptor. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the (mutable) elements. */
	public List<Object> getElements() {
		return elements;
	}
}
