package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** A serialized {@link Class} object, given by its class descriptor. */
public class SerializedClassObject extends SerializedEntityBase {

	/** Handle of the class descriptor. */
	private final int classHandle;

	/** Creates the class object in the pool. */
	public SerializedClassObject(int classHandle, SerializedEntityPool pool) {
		super(pool);
		this.classHandle = classHandle;
	}

	/** Returns the handle of the class descriptor. */
	public int getClassHandle() {
		return classHandle;
	}
}
