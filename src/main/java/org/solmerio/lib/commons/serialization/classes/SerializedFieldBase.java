package org.solmerio.lib.commons.serialization.classes;

/**
 * A field of a serialized class descriptor: its name and type code ('B', 'C', 'D', 'F', 'I', 'J', 'S', 'Z' for
 * primitives, 'L' for objects, '[' for arrays).
 */
public abstract class SerializedFieldBase {

	/** The type code. */
	private final char typeCode;

	/** The field name. */
	private String name;

	/** Constructor. */
	protected SerializedFieldBase(String name, char typeCode) {
		this.name = name;
		this.typeCode = typeCode;
	}

	/** Returns the field name. */
	public String getName() {
		return name;
	}

	/** Renames the field. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the type code. */
	public char getTypeCode() {
		return typeCode;
	}

	/** Returns whether the field holds a primitive value (rather than an object handle). */
	public boolean isPrimitive() {
		return typeCode != 'L' && typeCode != '[';
	}

	/** Returns the value the field has in objects that were serialized without it (zero, false or null). */
	public abstract Object getDefaultValue();
}
