package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.NumberInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.util.MultisetToCounterSetDeserializer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Error counts per trigger from the maintenance worker log.
 */
@IndexValueClass
public class MaintenanceLogErrorsComparisonContribution extends GlobalComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final String LOG_ERROR_FREQUENCIES_PROPERTY = "logErrorFrequencies";
	private static final String DETAIL_PROPERTY = "detail";

	/**
	 * Log errors identified with the entry object's trigger names. Counts the
	 * number of Errors per Trigger.
	 */
	@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY)
	@JsonDeserialize(using = MultisetToCounterSetDeserializer.class)
	private final CounterSet<String> logErrorFrequencies;

	/** Optional detail holding the individual log error entries. */
	@JsonProperty(DETAIL_PROPERTY)
	private final @Nullable MaintenanceLogErrorsComparisonDetailContribution detail;

	@JsonCreator
	public MaintenanceLogErrorsComparisonContribution(@JsonProperty(CONTRIBUTOR_PROPERTY) String contributor,
			@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY) CounterSet<String> logErrorFrequencies,
			@JsonProperty(DETAIL_PROPERTY) @Nullable MaintenanceLogErrorsComparisonDetailContribution detail) {
		super(contributor);
		this.logErrorFrequencies = logErrorFrequencies;
		this.detail = detail;
	}

	/**
	 * Counts the number of Errors per Trigger. If detailed analysis is required
	 * an additional {@link MaintenanceLogErrorsComparisonDetailContribution} is
	 * holding all short worker log error entries.
	 */
	public MaintenanceLogErrorsComparisonContribution(String contributor, Collection<ShortWorkerLog> errorLogs,
			boolean detailed) {
		super(contributor);
		// Each error log adds one count to its trigger name, so three errors from one trigger give
		// that trigger a count of 3.
		this.logErrorFrequencies = errorLogs.stream().map(ShortWorkerLog::getTriggerName)
				.collect(CounterSet.toCounterSet());
		if (detailed) {
			this.detail = new MaintenanceLogErrorsComparisonDetailContribution();
			// The detail holds every individual entry, so a detailed snapshot grows with the
			// number of errors, not the number of triggers.
			errorLogs.forEach(detail::addLogEntry);
		} else {
			this.detail = null;
		}
	}

	@Override
	public Map<String, NumberInstanceComparisonValue> getValues(ComparisonContext context) {
		// The contributor name is passed as the accepted-deviation key, so one deviation setting
		// covers all triggers of this contribution.
		return convertToComparisonValueMap(logErrorFrequencies, detail, contributor);
	}

	/**
	 * Helper method to allow this conversion for other log index based
	 * implementations as well.
	 */
	public static Map<String, NumberInstanceComparisonValue> convertToComparisonValueMap(
			CounterSet<String> logErrorFrequencies,
			@Nullable IDetailedInstanceComparisonContribution detail, String acceptedDeviationKeyOverwrite) {
		final HashMap<String, NumberInstanceComparisonValue> result = new HashMap<>();
		// Only triggers with an entry in the counter set produce a value; a trigger with no errors
		// on one side shows up as present on the other side only.
		for (Pair<String, Integer> errorsForTrigger : logErrorFrequencies) {
			// LOWER_LOCAL_IMPROVEMENT marks fewer local errors than remote errors as an
			// improvement.
			result.put(errorsForTrigger.getFirst(), new NumberInstanceComparisonValue(errorsForTrigger.getFirst(),
					errorsForTrigger.getSecond(), detail, NumberInstanceComparisonValue.LOWER_LOCAL_IMPROVEMENT,
					acceptedDeviationKeyOverwrite));
		}
		return result;
	}

}
