package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The variables visible at an entity, by name; inner declarations hide outer ones. */
public class ScopedTypeLookup {

	/** The visible variables by name. */
	private final Map<String, TypedVariable> variables = new LinkedHashMap<>();

	/** Adds a variable; it hides a visible variable of the same name. */
	/* package */ void add(TypedVariable variable) {
		variables.put(variable.getVariableName(), variable);
	}

	/** Makes the variable visible under the given name; it hides a visible variable of the same name. */
	public void putTypeInfo(String variableName, TypedVariable variable) {
		variables.put(variableName, variable);
	}

	/** Returns the variable visible under the name, or null. */
	public TypedVariable getTypeInfo(String variableName) {
		return variables.get(variableName);
	}

	/** Returns whether a variable is visible under the name. */
	public boolean containsVariable(String variableName) {
		return variables.containsKey(variableName);
	}

	/** Returns the names of all visible variables. */
	public Set<String> getAllVariables() {
		return Collections.unmodifiableSet(variables.keySet());
	}

	/**
	 * Returns whether the variable visible under the name is declared by another
	 * entity than the given field and is no attribute, i.e. a local variable or
	 * parameter hides the field.
	 */
	public boolean isShadowingVariable(String variableName, ShallowEntity field) {
		TypedVariable variable = variables.get(variableName);
		return variable != null && variable.getDeclaringEntity() != field
				&& variable.getDeclaringEntity().getType() != EShallowEntityType.ATTRIBUTE;
	}

	/**
	 * Returns whether the variable visible under the name has the given type,
	 * given fully qualified (e.g. {@code System.IntPtr}); a type written without
	 * qualifier matches by its simple name.
	 */
	public boolean hasFullyQualifiedTypeName(String variableName, String qualifiedTypeName) {
		TypedVariable variable = variables.get(variableName);
		if (variable == null) {
			return false;
		}
		String written = variable.getFullTypeName();
		return written.equals(qualifiedTypeName) || (!written.contains(".")
				&& qualifiedTypeName.endsWith("." + written));
	}
}
