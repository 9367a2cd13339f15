package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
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

	/**
	 * The modifier tokens of the declaration, e.g. the parameter kind
	 * ({@code IMPORTING}, {@code EXPORTING}, {@code RETURNING}) of an ABAP method parameter.
	 */
	private final List<IToken> modifiers;

	/** Constructor. */
	public TypedVariable(String variableName, String typeName, String fullTypeName, ShallowEntity declaringEntity) {
		this(variableName, typeName, fullTypeName, List.of(), declaringEntity);
	}

	/** Constructor for a variable with modifiers, whose type is written without qualifier. */
	public TypedVariable(String variableName, String typeName, List<IToken> modifiers,
			ShallowEntity declaringEntity) {
		this(variableName, typeName, typeName, modifiers, declaringEntity);
	}

	/** Constructor. */
	private TypedVariable(String variableName, String typeName, String fullTypeName, List<IToken> modifiers,
			ShallowEntity declaringEntity) {
		this.variableName = variableName;
		this.typeName = typeName;
		this.fullTypeName = fullTypeName;
		this.modifiers = List.copyOf(modifiers);
		this.declaringEntity = declaringEntity;
	}

	/** Returns the modifier tokens of the declaration. */
	public List<IToken> getModifiers() {
		return modifiers;
	}

	/** Returns whether the declaration has a modifier token of the given type. */
	public boolean hasModifier(ETokenType modifierType) {
		return modifiers.stream().anyMatch(modifier -> modifier.getType() == modifierType);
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
