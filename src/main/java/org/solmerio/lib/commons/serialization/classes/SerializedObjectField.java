package org.solmerio.lib.commons.serialization.classes;

/**
 * A field of an object or array type, with the type in JVM notation (e.g. "Ljava/lang/String;" or "[I"). Its values
 * are handles of entities (0 for null).
 */
public class SerializedObjectField extends SerializedFieldBase {

	/** The type in JVM notation. */
	private String jvmType;

	/** Constructor. */
	public SerializedObjectField(String name, String jvmType) {
		super(name, jvmType.charAt(0));
		if (isPrimitive()) {
			throw new IllegalArgumentException("Not an object type: " + jvmType);
		}
		this.jvmType = jvmType;
	}

	/** Returns the type in JVM notation. */
	public String getJvmType() {
		return jvmType;
	}

	/** Sets the type in JVM notation; it must stay an object type if it was one, or an array type. */
	public void setJvmType(String jvmType) {
		if (jvmType.charAt(0) != getTypeCode()) {
			throw new IllegalArgumentException("Type " + jvmType + " does not fit type code " + getTypeCode());
		}
		this.jvmType = jvmType;
	}

	/** {@inheritDoc} */
	@Override
	public Object getDefaultValue() {
		return 0;
	}

	/** Returns the JVM notation of a class name, e.g. "Ljava/lang/String;" for "java.lang.String". */
	public static String createJvmNotationFromPlainClassName(String className) {
		return "L" + className.replace('.', '/') + ";";
	}
}
