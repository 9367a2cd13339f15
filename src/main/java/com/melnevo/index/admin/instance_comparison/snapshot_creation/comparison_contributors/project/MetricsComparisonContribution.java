/*
 * Pairs a metric schema with one entry of values and exposes them as a map from metric name to
 * value string.
 */
package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;

/**
 * {@link ProjectComparisonContributionBase} implementation that compares
 * metrics.
 */
public class MetricsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1;

	private final MetricDirectorySchema schema;
	private final MetricDirectoryEntry entry;

	/** Constructor. */
	public MetricsComparisonContribution(String contributor, String project, MetricDirectorySchema schema,
			MetricDirectoryEntry entry) {
		super(contributor, project);
		this.schema = schema;
		this.entry = entry;
	}

	@Override
	public Map<String, String> getValues() {
		Map<String, String> result = new HashMap<>();
		for (int i = 0; i < schema.size(); i++) {
			String value = "n/a";
			// Schema positions beyond the entry's value array get n/a rather than an index error.
			// For example, 5 schema metrics and 3 values yield 3 numbers and 2 n/a.
			if (i < entry.getValues().length) {
				value = String.valueOf(entry.getValue(i));
			}
			// Schema entries with the same name overwrite each other, and the highest index wins.
			result.put(schema.getEntry(i).getName(), value);
		}
		return result;
	}
}
