/*
 * Bundles an end-state metric distribution with the per-range deltas computed against a start
 * state. The two lists are kept as given and exposed through getters, and the JSON property names
 * are fixed by annotations on the fields.
 */
package org.solmerio.engine.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.solmerio.engine.service.shared.data.MetricDistributionDelta;
import org.solmerio.engine.service.shared.data.MetricDistributionEntry;

/**
 * Wrapper class for metric distribution and metric distribution delta.
 */
public class MetricDistributionWithDelta {

	/** Metric distribution. */
	@JsonProperty("metricDistribution")
	private ArrayList<MetricDistributionEntry> metricDistribution;

	/** Metric distribution delta. */
	@JsonProperty("metricDistributionDeltas")
	private ArrayList<MetricDistributionDelta> metricDistributionDeltas;

	/**
	 * The deltas come first in the argument list, in the reverse of the field order, so callers
	 * must pass the lists in this order.
	 */
	public MetricDistributionWithDelta(ArrayList<MetricDistributionDelta> metricDistributionDeltas,
			ArrayList<MetricDistributionEntry> metricDistribution) {
		this.metricDistribution = metricDistribution;
		this.metricDistributionDeltas = metricDistributionDeltas;
	}

	public ArrayList<MetricDistributionEntry> getMetricDistribution() {
		return metricDistribution;
	}

	public ArrayList<MetricDistributionDelta> getMetricDistributionDelta() {
		return metricDistributionDeltas;
	}

}
