package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The yellow/red thresholds for metric for which a certain aggregation has been selected.
 *
 * The thresholds may be inherited by configuration from base configurations.
 *
 */
@ExportToJavaScript
public class MetricThreshold extends MetricThresholdBase {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Key to insert at beginning */
	static final String INSERT_AT_BEGINNING_KEY = "##FIRST##";

	/** Name of the configuration in which the threshold is inherited from, or null otherwise */
	@JsonProperty("inheritedFromConfiguration")
	@Nullable
	private String inheritedFromConfiguration;

	/** Indicates whether this threshold is inherited from a base configuration */
	@JsonProperty("isInherited")
	private boolean isInherited;

	/** Display name of the previous threshold, if this threshold was inherited. */
	@JsonProperty("precedingThresholdDisplayName")
	@Nullable
	private String precedingThresholdDisplayName;

	/** Constructor */
	@JsonCreator
	public MetricThreshold(@JsonProperty("name") String metricName) {
		super(metricName);
	}

	/**
	 * Returns true if this threshold is inherited from a base configuration
	 *
	 * @see #getSpecifiedInBaseConfiguration()
	 */
	public boolean isInherited() {
		return isInherited;
	}

	/** Returns the configuration name this base configuration is specified in. */
	public String getSpecifiedInBaseConfiguration() {
		return inheritedFromConfiguration;
	}

	/** Marks this threshold as inherited from the given base configuration. */
	public void setInheritedFrom(MetricThresholdConfiguration baseConfiguration) {
		inheritedFromConfiguration = baseConfiguration.getName();
		// The name and the flag are always set together, so an inherited threshold carries the
		// name of its source configuration.
		isInherited = true;
	}

	/** Sets the display name of the key at which this threshold should be inserted. */
	void setPrecedingThresholdDisplayName(String precedingThresholdDisplayName) {
		// Package-private, so only classes in this package can set the insertion point.
		this.precedingThresholdDisplayName = precedingThresholdDisplayName;
	}

	/** Returns the display name of the key at which this threshold should be inserted. */
	public String getPrecedingThresholdDisplayName() {
		return precedingThresholdDisplayName;
	}

	/**
	 * Resets the inheritance information after deserialization.
	 */
	@SuppressWarnings("unused")
	private Object readResolve() {
		// readResolve is a Java serialization hook that Jackson does not call. A threshold
		// restored this way always starts out non-inherited, while the preceding display name is
		// kept.
		inheritedFromConfiguration = null;
		isInherited = false;
		return this;
	}
}
