package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** A variable (field, parameter or local variable) with its declared type and declaring entity. */
public class TypedVariable {

	/** The name of the variable. */
	private final String variableName;

	/** The simple type name, without qualifier, generic arguments and array brackets. */
	private final String typeName;

	/** The type as written (with qualifier, without generic arguments). */
	private final String fullTypeName;

	/** The entity declaring the variable. */
	private final ShallowEntity declaringEntity;

	/** Constructor. */
	public TypedVariable(String variableName, String typeName, String fullTypeName, ShallowEntity declaringEntity) {
		this.variableName = variableName;
		this.typeName = typeName;
		this.fullTypeName = fullTypeName;
		this.declaringEntity = declaringEntity;
	}

	/** Returns the name of the variable. */
	public String getVariableName() {
		return variableName;
	}

	/** Returns the simple type name, e.g. {@code List} for {@code java.util.List<String>}. */
	public String getTypeName() {
		return typeName;
	}

	/** Returns the type as written, e.g. {@code java.util.List} for {@code java.util.List<String>}. */
	public String getFullTypeName() {
		return fullTypeName;
	}

	/** Returns the entity declaring the variable. */
	public ShallowEntity getDeclaringEntity() {
		return declaringEntity;
	}

	@Override
	public String toString() {
		return fullTypeName + " " + variableName;
	}
}
