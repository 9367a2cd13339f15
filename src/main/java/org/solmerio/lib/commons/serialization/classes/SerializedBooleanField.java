package org.solmerio.lib.commons.serialization.classes;

/** A field of type boolean. */
public class SerializedBooleanField extends SerializedPrimitiveField {

	/** Constructor. */
	public SerializedBooleanField(String name) {
		super(name, 'Z');
	}
}
