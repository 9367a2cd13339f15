package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Objects;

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

	/** Two variables are equal if they are the same declaration: same name and types, same declaring entity. */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TypedVariable)) {
			return false;
		}
		TypedVariable variable = (TypedVariable) other;
		return declaringEntity == variable.declaringEntity && Objects.equals(variableName, variable.variableName)
				&& Objects.equals(typeName, variable.typeName) && Objects.equals(fullTypeName, variable.fullTypeName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(variableName, typeName, fullTypeName, System.identityHashCode(declaringEntity));
	}

	@Override
	public String toString() {
		return fullTypeName + " " + variableName;
	}
}
