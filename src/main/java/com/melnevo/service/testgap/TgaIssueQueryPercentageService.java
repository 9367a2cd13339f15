/*
 * Answers an issue query with test-gap statistics for each issue and for all issues combined.
 * Execution-only requests are rejected, and the assessed data for each issue comes from
 * TgaServiceUtils. Each issue's per-state counts are turned into an immutable IssueStatistics.
 * IssueQueryResult keeps a running counter and rebuilds the summary from it on every addIssue
 * call, so the summary always reflects the issues added so far. If a whitelisted sort field is
 * given, the issue ids are also ordered before the result is serialized.
 */
package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.assessment.TgaAggregationUtils;
import com.melnevo.service.testgap.query.CoverageSourceOptions;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Returns the Test Gap percentage for the given issue query
 */
@ASolmeRioService(id = "tga-issue-query-percentage", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the Test Gap percentage for the given issue query. Does not support execution only.")
@ASolmeRioServiceMethodDoc(
        method = EHttpMethod.GET,
        returnValue = "(IssueQueryResult|String)",
        description = "Returns the Test Gap percentage for the given issue query and for each selected issue. Returns a serialized error string if one of the referenced cross-annotation projects is not accessible for the requester")
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(name = "query", required = true, description = "The issue query."),
        @ASolmeRioServiceParameterDoc(name = "end", description = "The end timestamp (inclusive). If this is given, all issues are shown on this branch. Otherwise, the branch is auto-determined for each issue separately."),
        @ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider."),
        @ASolmeRioServiceParameterDoc(name = "allPartitions", description = "If this is true, all available test coverage partitions are considered."),
        @ASolmeRioServiceParameterDoc(name = "project", description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage."),
        @ASolmeRioServiceParameterDoc(name = TgaIssueQueryPercentageService.SORT_FIELD_PARAMETER, description = "Parameter by which to sort query results")
})
public class TgaIssueQueryPercentageService extends CrossAnnotationServiceBase {

	/** Parameter that specifies the sorting, for example: provides by which property sort should be made */
	public static final String SORT_FIELD_PARAMETER = "sortBy";

	/** Parameter that specifies the sort order */
	public static final String SORT_ORDER_PARAMETER = "sortOrder";

	// These are the accepted sortBy values. Index 0 selects ratio ordering in sort(), and the
	// other listed value uses the changed-method-count comparator. A value outside this list skips
	// sorting entirely.
	private static final String[] SORT_FIELDS = { "test-gap-ratio", "changed-methods-count" };

	@Override
	protected HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		// The parsed options are used here only to enforce the execution-only restriction, because
		// the issue query is processed from the raw query below.
		CoverageSourceOptions coverageSourceOptions = CoverageSourceOptions.createFromHttpQuery(query);
		if (coverageSourceOptions.isExecutionOnly()) {
			throw new BadRequestException("This service does not support the execution only flag");
		}
		Map<String, AssessedTgaData> dataPerIssue = TgaServiceUtils.processIssueQuery(query, getServiceInfo());
		IssueQueryResult result = new IssueQueryResult();
		// Each issue's assessed data is reduced to a counter of states. addIssue also merges that
		// counter into the combined total, so the summary is complete once this loop ends.
		dataPerIssue.forEach((issueId, assessedData) -> result.addIssue(issueId,
				TgaAggregationUtils.countStates(assessedData)));
		String sortField = query.getStringParameter(SORT_FIELD_PARAMETER);
		// A missing or unknown sortBy leaves sortedIssueIds unset, and then the result carries
		// only the unordered map.
		if (sortField != null && CollectionUtils.asHashSet(SORT_FIELDS).contains(sortField)) {
			// This may be null. sort() treats any value other than "descending", including null,
			// as ascending.
			String sortOrder = query.getStringParameter(SORT_ORDER_PARAMETER);
			result.sort(sortField, sortOrder);
		}
		return serializeObjectToHttp(result, query);
	}

	/** Information about an issue. */
	@ExportToJavaScript
	private static class IssueStatistics {

		/**
		 * The same property names are used by the field annotations and by the Jackson
		 * constructor, so serialized and deserialized forms line up.
		 */
		private static final String TEST_GAP_RATIO_PROPERTY = "testGapRatio";
		private static final String UNTESTED_ADDED_METHODS_RATIO_PROPERTY = "untestedAddedMethodsRatio";
		private static final String UNTESTED_CHANGED_METHODS_RATIO_PROPERTY = "untestedChangedMethodsRatio";
		private static final String NUMBER_OF_TEST_GAPS_PROPERTY = "numberOfTestGaps";
		private static final String NUMBER_OF_CHANGED_METHODS_PROPERTY = "numberOfChangedMethods";

		/** The Test Gap percentage value */
		@JsonProperty(TEST_GAP_RATIO_PROPERTY)
		private final double testGapRatio;

		/** The untested added methods percentage value */
		@JsonProperty(UNTESTED_ADDED_METHODS_RATIO_PROPERTY)
		private final double untestedAddedMethodsRatio;

		/** The untested changed methods percentage value */
		@JsonProperty(UNTESTED_CHANGED_METHODS_RATIO_PROPERTY)
		private final double untestedChangedMethodsRatio;

		/** Number of counted Test Gaps */
		@JsonProperty(NUMBER_OF_TEST_GAPS_PROPERTY)
		private final int numberOfTestGaps;

		/** Number of all counted methods */
		@JsonProperty(NUMBER_OF_CHANGED_METHODS_PROPERTY)
		private final int numberOfChangedMethods;

		/**
		 * Derives every statistic from one state counter. The changed-method count is the
		 * counter's total over all states, so an empty counter gives a count of zero.
		 */
		private IssueStatistics(CounterSet<ETestGapState> states) {
			testGapRatio = TgaAggregationUtils.calculateRatio(false, states);
			numberOfTestGaps = TgaAggregationUtils.countTestGaps(states);
			untestedAddedMethodsRatio = TgaAggregationUtils.calculateUntestedAddedMethodsRatio(states);
			untestedChangedMethodsRatio = TgaAggregationUtils.calculateUntestedChangedMethodsRatio(states);
			numberOfChangedMethods = states.getTotal();
		}

		/** Constructor for Jackson deserialization. */
		@JsonCreator
		public IssueStatistics(@JsonProperty(TEST_GAP_RATIO_PROPERTY) double testGapRatio,
				@JsonProperty(UNTESTED_ADDED_METHODS_RATIO_PROPERTY) double untestedAddedMethodsRatio,
				@JsonProperty(UNTESTED_CHANGED_METHODS_RATIO_PROPERTY) double untestedChangedMethodsRatio,
				@JsonProperty(NUMBER_OF_TEST_GAPS_PROPERTY) int numberOfTestGaps,
				@JsonProperty(NUMBER_OF_CHANGED_METHODS_PROPERTY) int numberOfChangedMethods) {
			// Values are taken exactly as serialized and are not recomputed from state counts.
			this.testGapRatio = testGapRatio;
			this.untestedAddedMethodsRatio = untestedAddedMethodsRatio;
			this.untestedChangedMethodsRatio = untestedChangedMethodsRatio;
			this.numberOfTestGaps = numberOfTestGaps;
			this.numberOfChangedMethods = numberOfChangedMethods;
		}
	}

	/** Result of a TGA Issue check. */
	@ExportToJavaScript
	static class IssueQueryResult {

		/** Maps issue ID to their Test Gap Statistics */
		@JsonProperty("issueIdToStatistics")
		private final Map<String, IssueStatistics> issueIdToStatistics = new HashMap<>();

		/** Collection of issue ids whose statistics are sorted in a user defined way */
		@JsonProperty("sortedIssueIds")
		private Set<String> sortedIssueIds;

		/** Statistics for all issues combined */
		@JsonProperty("summary")
		private IssueStatistics summary = new IssueStatistics(new CounterSet<>());

		/** Total state counts, merged from all issues */
		private final transient CounterSet<ETestGapState> totalStateCount = new CounterSet<>();

		/**
		 * Example: adding issue A with 3 counted methods and then B with 5 leaves 8 in
		 * totalStateCount, and the summary is rebuilt from that total of 8.
		 */
		private void addIssue(String issueId, CounterSet<ETestGapState> states) {
			issueIdToStatistics.put(issueId, new IssueStatistics(states));
			totalStateCount.add(states);
			// The summary is replaced rather than updated because IssueStatistics is immutable.
			// Its initial value, built from an empty counter, is what a query matching no issues
			// returns.
			summary = new IssueStatistics(totalStateCount);
		}

		/** Returns total statistics of all issues combined */
		public IssueStatistics getSummary() {
			return summary;
		}

		/** Returns a map of all the issue ids and their corresponding test gap statistics */
		public Map<String, IssueStatistics> getIssueStatistics() {
			return issueIdToStatistics;
		}

		/** Sorts the map that relates every issue to their test gap statistics */
		public void sort(String sortField, String sortOrder) {
			// By default, sort by the number of changed methods
			Comparator<IssueStatistics> comparator = Comparator.comparing(issueStatistic -> issueStatistic.numberOfChangedMethods);

			// Ratio sorting breaks ties by changed-method count. Example: two issues with ratio
			// 0.5 and 10 versus 4 changed methods sort as 4 before 10 in ascending order.
			if (sortField.equals(SORT_FIELDS[0])) {
				comparator = ((firstEntry, secondEntry) -> {
					int compare = Double.compare(firstEntry.testGapRatio, secondEntry.testGapRatio);
					if (compare == 0) {
						return Double.compare(firstEntry.numberOfChangedMethods, secondEntry.numberOfChangedMethods);
					}
					return compare;
				});
			}

			// Reversing applies to the whole comparator, so the ratio tie-break also runs in
			// descending order.
			if ("descending".equals(sortOrder)) {
				comparator = comparator.reversed();
			}

			// Sort map by comparator, keeping the sorted order in a LinkedHashMap
			Map<String, IssueStatistics> sortedStatistics = issueIdToStatistics.entrySet().stream()
					.sorted(Map.Entry.comparingByValue(comparator))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (firstItem, secondItem) -> firstItem, LinkedHashMap::new));

			// The keys come from a LinkedHashMap, so they iterate in sorted order.
			// issueIdToStatistics itself is a HashMap and stays unordered, which means clients
			// must use this set to get the ordering. The merge function above never fires because
			// the map keys are already unique.
			sortedIssueIds = sortedStatistics.keySet();
		}
	}

}
