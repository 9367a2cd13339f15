package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The configuration values for a repository connector.
 * 
 * See {@link ConfigurableObjectBase} for base class details.
 */
@ExportToJavaScript
public class ConnectorConfiguration extends ConfigurableObjectBase implements Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** The name of the connector property */
	private static final String TYPE_PROPERTY = "type";

	/** The type of the connector */
	@JsonProperty(TYPE_PROPERTY)
	private final String type;

	/** Creator constructor */
	@JsonCreator
	public ConnectorConfiguration(@JsonProperty("type") String type) {
		this.type = type;
	}

	/** The type of the connector */
	public String getType() {
		return type;
	}

	/**
	 * Returns the display identifier of the repository. If the connector option `Repository identifier` was set, it
	 * will be used here. Otherwise, the connector type is returned.
	 */
	public String getIdentifier() {
		// Only null falls back to the type; an empty string set for the option is returned
		// unchanged.
		String identifier = getOptionValue("Repository identifier");
		if (identifier == null) {
			identifier = getType();
		}
		return identifier;
	}
}
