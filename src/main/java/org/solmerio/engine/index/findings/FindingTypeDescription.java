package org.solmerio.engine.index.findings;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Class holding a {@link FindingTypeDescription} of a type of {@link IndexFinding}. These are usually derived from the
 * config and stored in the index.
 */
@ExportToJavaScript
public class FindingTypeDescription implements Serializable {

	/** Serialization id. */
	private static final long serialVersionUID = 1L;

	/** Description of the finding. */
	@JsonProperty("description")
	private final String description;

	/**
	 * Maps the name of a property to its description. May be empty, if there is no information about the properties of
	 * the finding type.
	 */
	@JsonProperty("propertyDescriptions")
	private final Map<String, String> propertyDescriptions = new HashMap<>();

	/** Constructor setting the description. */
	public FindingTypeDescription(String description) {
		// Property descriptions start empty and can be added through setPropertyDescription.
		this.description = description;
	}

	/**
	 * Constructor creating a {@link FindingTypeDescription} from the provided {@link FindingDescriptor}.
	 */
	public FindingTypeDescription(FindingDescriptor configDescriptor) {
		this.description = configDescriptor.getDescription();
		// putAll copies the entries into this object's own map, so later additions to the
		// descriptor's map are not seen here.
		this.propertyDescriptions.putAll(configDescriptor.getPropertyDescriptions());
	}

	/**
	 * Returns the description of the finding.
	 */
	public String getDescription() {
		return this.description;
	}

	/** Sets the description of a property with the given name. */
	public void setPropertyDescription(String propertyName, String description) {
		// This replaces any existing description for the same property name.
		this.propertyDescriptions.put(propertyName, description);
	}

	/** Returns the description of a property with the given name. */
	public String getPropertyDescription(String propertyName) {
		// Returns null for a property name without a description.
		return this.propertyDescriptions.get(propertyName);
	}
}
