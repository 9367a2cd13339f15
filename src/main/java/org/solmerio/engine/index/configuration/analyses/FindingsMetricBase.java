package org.solmerio.engine.index.configuration.analyses;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Base class for metrics derived from the findings of a project (counts and
 * densities), each for one traffic light color. Holds the id under which the
 * metric is registered in the metric schema, its display name and description.
 */
public abstract class FindingsMetricBase {

	/** The id of the metric in the metric schema. */
	protected final String id;

	/** The display name of the metric. */
	protected final String name;

	/** The description of the metric. */
	protected final String description;

	/** The color of the findings considered ({@link ETrafficLightColor#UNKNOWN} for all). */
	protected final ETrafficLightColor color;

	/** Constructor. */
	protected FindingsMetricBase(String id, String name, String description, ETrafficLightColor color) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.color = color;
	}

	/**
	 * Builds a metric id from the given name parts: empty parts are skipped, the
	 * others are lower-cased, their white space is replaced by dashes, and they
	 * are joined with dashes. For example ("Number of Findings", "red") gives
	 * "number-of-findings-red".
	 */
	protected static String generateIdFromName(String... nameParts) {
		return Arrays.stream(nameParts).filter(part -> part != null && !part.isBlank())
				.map(part -> part.trim().toLowerCase(Locale.ENGLISH).replaceAll("\\s+", "-"))
				.collect(Collectors.joining("-"));
	}

	/** Returns {@link #id}. */
	public String getId() {
		return id;
	}

	/** Returns {@link #name}. */
	public String getName() {
		return name;
	}

	/** Returns {@link #description}. */
	public String getDescription() {
		return description;
	}

	/** Registers this metric (and the metrics it is computed from, if hidden) in the given schema. */
	public abstract void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException;
}
