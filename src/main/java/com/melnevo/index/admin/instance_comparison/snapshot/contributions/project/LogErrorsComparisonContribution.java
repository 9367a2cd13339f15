/*
 * Holds, for one project and contributor, a count of log entries per path plus an optional detail
 * object, and turns them into comparison values. Jackson builds instances through the annotated
 * constructor, reading the counts through MultisetToCounterSetDeserializer. getValues hands the
 * whole conversion to the static helper of MaintenanceLogErrorsComparisonContribution, so project
 * and global log error contributions yield their values the same way.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.NumberInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.MaintenanceLogErrorsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.util.MultisetToCounterSetDeserializer;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Contribution of all log errors. */
@IndexValueClass
public class LogErrorsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final String LOG_ERROR_FREQUENCIES_PROPERTY = "logErrorFrequencies";

	private static final String DETAIL_PROPERTY = "detail";

	/** Counts how often the given path had a log entry. */
	@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY)
	@JsonDeserialize(using = MultisetToCounterSetDeserializer.class)
	private final CounterSet<String> logErrorFrequencies;

	/** Contains additional details at only the deep level. */
	@JsonProperty(DETAIL_PROPERTY)
	private final @Nullable ILogErrorsComparisonDetailContribution detail;

	@JsonCreator
	public LogErrorsComparisonContribution(@JsonProperty(CONTRIBUTOR_PROPERTY) String contributor,
			@JsonProperty(PROJECT_PROPERTY) String project,
			@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY) CounterSet<String> logErrorFrequencies,
			@JsonProperty(DETAIL_PROPERTY) @Nullable ILogErrorsComparisonDetailContribution detail) {
		super(contributor, project);
		this.logErrorFrequencies = logErrorFrequencies;
		this.detail = detail;
	}

	@Override
	public Map<String, NumberInstanceComparisonValue> getValues(InstanceComparisonContributionBase.ComparisonContext context) {
		// The context argument is unused here; the result depends only on the per-path counts, the
		// detail (which may be null) and the contributor name.
		return MaintenanceLogErrorsComparisonContribution.convertToComparisonValueMap(logErrorFrequencies, detail,
				contributor);
	}
}
