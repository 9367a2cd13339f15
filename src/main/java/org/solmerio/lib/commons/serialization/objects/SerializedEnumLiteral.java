package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** A serialized enum constant: the enum's class descriptor and the constant's name. */
public class SerializedEnumLiteral extends SerializedEntityBase {

	/** Handle of the enum's class descriptor. */
	private final int classHandle;

	/** The name of the constant. */
	private String name;

	/** Creates the constant in the pool. */
	public SerializedEnumLiteral(SerializedEntityPool pool, int classHandle, String name) {
		super(pool);
		this.classHandle = classHandle;
		this.name = name;
	}

	/** Creates the given constant of the enum with the class descriptor in the pool and returns its handle. */
	public static int createLiteral(SerializedEntityPool pool, int classHandle, Enum<?> literal) {
		return new SerializedEnumLiteral(pool, classHandle, literal.name()).getHandle();
	}

	/** Returns the handle of the enum's class descriptor. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the name of the constant. */
	public String getName() {
		return name;
	}

	/** Sets the name of the constant. */
	public void setName(String name) {
		this.name = name;
	}
}
