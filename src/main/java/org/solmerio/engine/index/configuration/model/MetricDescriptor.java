package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * Descriptor for a metric that can be active in a project.
 */
public class MetricDescriptor extends ConfigurationItemBase {

	/**
	 * Flag to indicate whether this metric is enabled.
	 */
	@JsonProperty("metricEnabled")
	private boolean metricEnabled;

	/**
	 * Creates a new active metric in {@link EConfigVisibility#DEFAULT} visibility.
	 */
	public MetricDescriptor(String name, String description) {
		// This constructor makes a metric that is enabled by default.
		this(name, description, true);
	}

	/**
	 * Creates a new metric in {@link EConfigVisibility#DEFAULT} visibility.
	 * 
	 * @param enabled
	 *            whether the metric is enabled by default.
	 */
	public MetricDescriptor(String name, String description, boolean enabled) {
		this(name, description, enabled, EConfigVisibility.DEFAULT);
	}

	/**
	 * Creates a new metric with the given {@link EConfigVisibility}.
	 * 
	 * @param enabled
	 *            whether the metric is enabled by default.
	 */
	public MetricDescriptor(String name, String description, boolean enabled, EConfigVisibility visibility) {
		super(name, description, visibility);
		metricEnabled = enabled;
	}

	/** {@inheritDoc} */
	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> tools) {
		// Metrics depend on no analysis tool, so they are never filtered out by the tool check.
		return true;
	}

	/** Returns whether this metric is enabled. */
	public boolean isMetricEnabled() {
		return metricEnabled;
	}

	/**
	 * Sets the value of this metric. This expects the String to be either "true"
	 * or "false" and will parse the String accordingly.
	 * 
	 * @throws ProjectConfigurationException
	 *             if this is not the case.
	 */
	@Override
	public void setValue(String optionValue) throws ProjectConfigurationException {
		// Parsing and its error reporting are left to BooleanOptionDescriptor, with the metric
		// name passed along for the message.
		metricEnabled = BooleanOptionDescriptor.parseBoolean(optionValue, getName());
	}

	/**
	 * {@inheritDoc}
	 *
	 * Metrics count as active if their state is "enabled".
	 */
	@Override
	public boolean isActive() {
		// Active and enabled mean the same thing for a metric.
		return metricEnabled;
	}

}
