/*
 * Captures a project's metric schema and one metric directory entry, and maps each metric that is
 * not ignored to a comparison value. The schema supplies the metric names by index. getValues
 * walks those indices in order and asks MetricValueUtils for the value at the same index of the
 * entry, which may be null. Change counts, last change dates and metrics based on findings are
 * left out by name.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.util.MetricValueUtils;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public class MetricsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final String SCHEMA_PROPERTY = "schema";

	private static final String ENTRY_PROPERTY = "entry";

	@JsonProperty(SCHEMA_PROPERTY)
	private final MetricDirectorySchema schema;

	@JsonProperty(ENTRY_PROPERTY)
	private final @Nullable MetricDirectoryEntry entry;

	@JsonCreator
	public MetricsComparisonContribution(@JsonProperty(CONTRIBUTOR_PROPERTY) String contributor,
			@JsonProperty(PROJECT_PROPERTY) String project, @JsonProperty(SCHEMA_PROPERTY) MetricDirectorySchema schema,
			@JsonProperty(ENTRY_PROPERTY) @Nullable MetricDirectoryEntry entry) {
		super(contributor, project);
		this.schema = schema;
		this.entry = entry;
	}

	@Override
	public Map<String, ? extends IInstanceComparisonValue> getValues(InstanceComparisonContributionBase.ComparisonContext context) {
		Map<String, IInstanceComparisonValue> result = new HashMap<>();
		// The same index i is passed on with the name, so each value is read at the schema
		// position of its metric.
		for (int i = 0; i < schema.size(); i++) {
			String metricName = schema.getEntry(i).getName();
			if (isIgnored(metricName)) {
				continue;
			}
			// If a name appeared twice in the schema, only the value for its last index would
			// remain, since put overwrites.
			result.put(metricName, MetricValueUtils.getComparisonValueForMetric(metricName, entry, i));
		}
		return result;
	}

	/** Whether the metric with the given name is left out of the comparison. */
	private static boolean isIgnored(String metricName) {
		// Two names are matched exactly and the findings metrics by prefix, so any name starting
		// with "Findings Density" is skipped, whatever follows.
		return metricName.equals("Change Count") ||
				metricName.equals("Last Change Date") ||
				metricName.startsWith("Number of Findings") ||
				metricName.startsWith("Findings Density");
	}

	MetricDirectorySchema getSchema() {
		return schema;
	}

	@Nullable
	MetricDirectoryEntry getEntry() {
		return entry;
	}
}
