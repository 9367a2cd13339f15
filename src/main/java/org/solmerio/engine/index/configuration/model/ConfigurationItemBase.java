package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class for a configurable item of a project configuration.
 */
public abstract class ConfigurationItemBase implements Serializable {

	/** SolmeRio serial version ID. */
	private static final long serialVersionUID = 1;

	/** The name of the metric or flag */
	@JsonProperty("name")
	private final String name;

	/** The description of the metric or flag */
	@JsonProperty("description")
	private final String description;

	/** The visibility of the metric/flag */
	@JsonProperty("visibility")
	private final EConfigVisibility visibility;

	/**
	 * Reference to the configuration in which this item is used. This may be
	 * set at most once!
	 */
	@XStreamOmitField
	@JsonIgnore
	private ConfigurationBase configuration;

	/**
	 * Constructor.
	 */
	protected ConfigurationItemBase(String name, String description, EConfigVisibility visibility) {
		this.name = name;
		this.description = description;
		this.visibility = visibility;
	}

	/** Returns name */
	public String getName() {
		return name;
	}

	/** Returns description */
	public String getDescription() {
		return description;
	}

	/** Returns visibility */
	public EConfigVisibility getVisibility() {
		return visibility;
	}

	/** Sets whether this item is active. */
	public abstract void setValue(String isEnabled) throws ProjectConfigurationException;

	/**
	 * Returns whether the supplied tool is available for this configuration
	 * item. This will be true iff the tool is needed for this flag.
	 */
	public abstract boolean requiredToolPresent(Set<EAnalysisTool> availableTools);

	/** Sets the configuration in which this item is used. May be called once at most */
	void setConfiguration(ConfigurationBase configuration) {
		// A second call fails even when it passes the same configuration. A null argument passes
		// the check and leaves the item unset, so a later call is still accepted.
		CCSMAssert.isTrue(this.configuration == null,
				"May not set configuration twice!");
		this.configuration = configuration;
	}

	/** Returns configuration. */
	public ConfigurationBase getConfiguration() {
		// Reading before setConfiguration fails the assertion instead of returning null. The item
		// name goes into the message so the unattached item can be identified. XStream and Jackson
		// both skip this field, so an item read back through them starts unset.
		CCSMAssert.isTrue(configuration != null,
				"Should never work with dangling configuration items:" + getName());
		return configuration;
	}

	/**
	 * Whether this configuration item is active in the current configuration.
	 */
	public abstract boolean isActive();

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Returns the raw name, so an item built with a null name prints as null.
		return name;
	}
}
