package com.melnevo.service.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Represents a collection of {@link MetricAssessment}s through relying on the
 * {@link MetricThresholdGroup} as anchor, see
 * {@link #GroupAssessment(String, ETrafficLightColor, List)}.
 */
public class GroupAssessment {

	/** The name of this assessment group. */
	@JsonProperty("name")
	private final String name;

	/** Rating of the group, i.e. the aggregated assessment of all metrics. */
	@JsonProperty("rating")
	private final ETrafficLightColor rating;

	/** Assessments for the group's metrics. */
	@JsonProperty("metrics")
	private final List<MetricAssessment> metrics;

	/**
	 * Creates a {@link GroupAssessment}.
	 * 
	 * @param name
	 *            the name of this group assessment.
	 * @param rating
	 *            the overall rating for the assessed group, typically an
	 *            aggregation of all underlying metric ratings.
	 * @param metrics
	 *            the metric assessments assigned to this group.
	 */
	public GroupAssessment(String name, ETrafficLightColor rating, List<MetricAssessment> metrics) {
		// The list is stored as given, not copied, so later changes by the caller show through
		// getMetrics() and in the serialized result.
		this.name = name;
		this.rating = rating;
		// An empty list is allowed; the computation then rates the group UNKNOWN, since that is
		// the start value of its reduction.
		this.metrics = metrics;
	}

	/**
	 * Get the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the rating.
	 */
	public ETrafficLightColor getRating() {
		return rating;
	}

	/**
	 * Get the metrics.
	 */
	public List<MetricAssessment> getMetrics() {
		return metrics;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "GroupAssessment [name=" + name + ", rating=" + rating + ", metrics=" + metrics + "]";
	}
}
