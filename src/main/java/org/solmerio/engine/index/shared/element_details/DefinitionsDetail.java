package org.solmerio.engine.index.shared.element_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The preprocessor macros defined for an element (or, stored in the meta index, for all elements of a project):
 * macro name to definition. The name of a function-like macro includes its parameter list, e.g. {@code MAX(a,b)}.
 */
public class DefinitionsDetail extends TokenElementDetailBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The definitions by macro name, in the order they were added. */
	@JsonProperty("definitions")
	private final LinkedHashMap<String, String> definitions = new LinkedHashMap<>();

	/** Adds a definition, replacing an earlier one of the same name. */
	public void addDefinition(String name, String definition) {
		definitions.put(name, definition);
	}

	/** Returns the definitions by macro name. */
	public Map<String, String> getDefinitions() {
		return CollectionUtils.asUnmodifiable(definitions);
	}

	/** Returns the definitions of the macros that are not function-like (whose name has no parameter list). */
	public Map<String, String> getNonFunctionDefinitions() {
		Map<String, String> result = new LinkedHashMap<>();
		for (Map.Entry<String, String> definition : definitions.entrySet()) {
			if (!definition.getKey().contains("(")) {
				result.put(definition.getKey(), definition.getValue());
			}
		}
		return result;
	}
}
