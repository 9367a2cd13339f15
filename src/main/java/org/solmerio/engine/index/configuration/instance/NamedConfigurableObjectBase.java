package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A configurable object (analysis profile, analysis group, metric threshold
 * configuration, ...) that is identified by its name.
 */
@ExportToJavaScript
public abstract class NamedConfigurableObjectBase extends ConfigurableObjectBase {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** The name identifying this object. */
	@JsonProperty("name")
	private final String name;

	/** Constructor. */
	protected NamedConfigurableObjectBase(String name) {
		this.name = name;
	}

	/** Returns the name of this object. */
	public String getName() {
		return name;
	}
}
