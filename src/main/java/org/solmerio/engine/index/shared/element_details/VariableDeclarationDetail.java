package org.solmerio.engine.index.shared.element_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The variables declared in an element (e.g. an IEC 61131-3 structured text program): the input, local and external
 * variables, each with its declared type.
 */
public class VariableDeclarationDetail extends TokenElementDetailBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The types of the input variables by variable name. */
	@JsonProperty("inputVariables")
	private final LinkedHashMap<String, String> inputVariables = new LinkedHashMap<>();

	/** The types of the local variables by variable name. */
	@JsonProperty("localVariables")
	private final LinkedHashMap<String, String> localVariables = new LinkedHashMap<>();

	/** The types of the external variables by variable name. */
	@JsonProperty("externalVariables")
	private final LinkedHashMap<String, String> externalVariables = new LinkedHashMap<>();

	/** Adds an input variable of the given type, replacing an earlier declaration of the same name. */
	public void addInputVariable(String name, String type) {
		inputVariables.put(name, type);
	}

	/** Adds a local variable of the given type, replacing an earlier declaration of the same name. */
	public void addLocalVariable(String name, String type) {
		localVariables.put(name, type);
	}

	/** Adds an external variable of the given type, replacing an earlier declaration of the same name. */
	public void addExternalVariable(String name, String type) {
		externalVariables.put(name, type);
	}

	/** Returns the names of the local variables, in declaration order. */
	public Set<String> getLocalVariables() {
		return CollectionUtils.asUnmodifiable(localVariables.keySet());
	}

	/** Returns the declared type of the given local variable, or null if there is no such local variable. */
	public String getTypeOfLocalVariable(String name) {
		return localVariables.get(name);
	}

	/** Returns the names of the external variables, in declaration order. */
	public Set<String> getExternalVariables() {
		return CollectionUtils.asUnmodifiable(externalVariables.keySet());
	}
}
