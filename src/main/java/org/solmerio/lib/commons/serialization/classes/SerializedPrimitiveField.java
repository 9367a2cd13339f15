package org.solmerio.lib.commons.serialization.classes;

/** A field of a primitive type; its values are the boxed primitives (e.g. {@link Long} for type code 'J'). */
public class SerializedPrimitiveField extends SerializedFieldBase {

	/** Constructor. */
	public SerializedPrimitiveField(String name, char typeCode) {
		super(name, typeCode);
		if (!isPrimitive()) {
			throw new IllegalArgumentException("Not a primitive type code: " + typeCode);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Object getDefaultValue() {
		return switch (getTypeCode()) {
		case 'B' -> (byte) 0;
		case 'C' -> (char) 0;
		case 'D' -> 0d;
		case 'F' -> 0f;
		case 'I' -> 0;
		case 'J' -> 0L;
		case 'S' -> (short) 0;
		case 'Z' -> false;
		default -> throw new IllegalStateException("Unknown primitive type code " + getTypeCode());
		};
	}
}
