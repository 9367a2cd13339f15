/*
 * Computes metrics for stored spec item queries by combining the query's own values (matched item
 * count, test reference count, coverage) with values from a per-item delegate strategy.
 * getQueryResult resolves the matching spec item ids through a history index aggregation and loads
 * each item's code references into a QueryResult. getItemMetrics then asks the delegate for each
 * item's metrics. A directory listing returns the query's entry first, followed by one entry per
 * item whose path is the query path plus the item's internal id. History extraction builds a query
 * trend and one trend per item, then merges them at every change timestamp through floor lookups,
 * so each trend is seeded with an entry at or before the first timestamp it is read at.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndexAggregation;
import com.melnevo.index.requirements_tracing.index.SpecItemQueryIndex;
import com.melnevo.wia.MelnevoIssue.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.trend.SpecItemTrendItem;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.resource.retrieval_strategy.computation.SpecItemMetricCalculator;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/** {@link IMetricRetrievalStrategy} for retrieving and computing metrics for spec item queries. */
public class SpecItemQueryMetricRetrievalStrategy extends StoredQueryMetricRetrievalStrategyBase {

	/**
	 * Path type used to turn a spec item id into the path the delegate understands; the same type
	 * is used for current values and for history.
	 */
	private final UniformPath.EType itemUniformPathType;
	/**
	 * Computes metrics for a single spec item. Its schema entries are appended after this
	 * strategy's own entries, and its values are placed after the query values in the same order.
	 */
	private final IMetricRetrievalStrategy itemSpecificDelegate;

	public SpecItemQueryMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser, EType itemUniformPathType,
			IMetricRetrievalStrategy itemSpecificDelegate) {
		super(projectStorageSystem, globalStorageSystem, currentUser);
		this.itemUniformPathType = itemUniformPathType;
		this.itemSpecificDelegate = itemSpecificDelegate;
	}

	@Override
	protected MetricDirectorySchema createMetricSchema() throws StorageException {
		MetricDirectorySchema schema = super.createMetricSchema();
		// Directory entries are built by concatenating query values and delegate values by
		// position. The entries added here must therefore stay in the order getMetricValues emits
		// its values after the item count.
		schema.addEntry(new MetricDirectorySchemaEntry("Test Reference Count",
				"Count of tests referencing the spec items", EAggregation.SUM, EMetricValueType.NUMERIC,
				EnumSet.of(EMetricProperty.SIZE_METRIC, EMetricProperty.LOW_IS_BAD)));
		schema.addEntry(new MetricDirectorySchemaEntry("Spec Item Coverage",
				"The ratio of tested items versus all the available items", EAggregation.SUM,
				EMetricValueType.NUMERIC, EnumSet.of(EMetricProperty.RATIO_METRIC, EMetricProperty.LOW_IS_BAD)));
		// Appended last, matching concatArrays, which places the delegate's values after the
		// query's own values.
		itemSpecificDelegate.getMetricDirectorySchema().getEntries().forEach(schema::addEntry);
		return schema;
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		QueryResult queryResult = getQueryResult(uniformPath, historyAccessOption);
		// A null result means getIssueIds resolved no query for this path.
		if (queryResult == null) {
			return null;
		}
		// Items for which the delegate returns null are left out of the map. They still count in
		// the query's own values, which come from queryResult, but add nothing to the aggregated
		// delegate values.
		Map<MelnevoIssueId, MetricDirectoryEntry> matchedItemMetrics = getItemMetrics(queryResult.specItemIds(),
				historyAccessOption);

		return computeQueryMetricDirectoryEntry(uniformPath, queryResult, matchedItemMetrics.values(),
				historyAccessOption);
	}

	private MetricDirectoryEntry computeQueryMetricDirectoryEntry(
			UniformPath uniformPath, QueryResult queryResult,
			Collection<MetricDirectoryEntry> itemsMetricEntries, HistoryAccessOption historyAccessOption)
			throws StorageException {
		Object[] metricValues = getMetricValues(queryResult);
		// Combines the values of all matched items into one row, following the aggregation
		// declared by each entry of the delegate's schema at the requested history point.
		Object[] additionalMetricValues = MetricRetrievalStrategyUtils
				.aggregateEntries(uniformPath.toString(), itemsMetricEntries,
						itemSpecificDelegate.getMetricDirectorySchema(historyAccessOption))
				.getValues();
		return new MetricDirectoryEntry(uniformPath.toString(),
				MetricRetrievalStrategyUtils.concatArrays(metricValues, additionalMetricValues));
	}

	@Override
	protected List<MetricDirectoryEntry> getMetricDirectoryEntries(UniformPath queryPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		QueryResult queryResult = getQueryResult(queryPath, historyAccessOption);
		if (queryResult == null) {
			return Collections.emptyList();
		}
		Map<MelnevoIssueId, MetricDirectoryEntry> itemMetrics = getItemMetrics(queryResult.specItemIds(),
				historyAccessOption);
		MetricDirectoryEntry queryMetrics = computeQueryMetricDirectoryEntry(queryPath, queryResult,
				itemMetrics.values(), historyAccessOption);
		// One extra slot, because the query's own aggregated entry always comes first in the list.
		List<MetricDirectoryEntry> entries = new ArrayList<>(itemMetrics.size() + 1);
		entries.add(queryMetrics);
		// Iteration follows HashMap order, so item entries do not keep the order in which the
		// query returned the items.
		for (Entry<MelnevoIssueId, MetricDirectoryEntry> metricEntryForItem : itemMetrics.entrySet()) {
			MelnevoIssueId issueId = metricEntryForItem.getKey();
			MetricDirectoryEntry itemMetricEntry = metricEntryForItem.getValue();
			// Adds the item's internal id as one more segment of the query path, keeping the query
			// path's type.
			UniformPath itemUniformPath = buildItemSpecificUniformPath(queryPath, issueId);
			// The query values are recomputed for this item alone: item count 1 and only its own
			// references. They are followed by the delegate's values for the item, which are not
			// aggregated.
			MetricDirectoryEntry queryAndItemMetricEntry = computeItemMetricDirectoryEntry(
					itemUniformPath, itemMetricEntry, queryResult.forSingleSpecItem(issueId));
			entries.add(queryAndItemMetricEntry);
		}
		return entries;
	}

	private @NonNull Map<MelnevoIssueId, MetricDirectoryEntry> getItemMetrics(
			Collection<MelnevoIssueId> specItems, HistoryAccessOption historyAccessOption)
			throws StorageException {
		Map<MelnevoIssueId, MetricDirectoryEntry> entriesForItems = new HashMap<>();
		for (MelnevoIssueId specItem : specItems) {
			// Ids are converted to the delegate's path type so each item can be looked up
			// individually.
			UniformPath path = specItem.computeUniformPath(itemUniformPathType);
			MetricDirectoryEntry entry = itemSpecificDelegate.getMetricDirectoryEntry(path, historyAccessOption);
			if (entry != null) {
				entriesForItems.put(specItem, entry);
			}
		}
		return entriesForItems;
	}

	private static @NonNull MetricDirectoryEntry computeItemMetricDirectoryEntry(
			UniformPath itemUniformPath,
			MetricDirectoryEntry itemMetricEntry, QueryResult singleItemQueryResult) {
		Object[] queryMetricValuesForSingleItem = getMetricValues(singleItemQueryResult);
		Object[] itemMetricValues = itemMetricEntry.getValues();
		return new MetricDirectoryEntry(itemUniformPath.toString(),
				MetricRetrievalStrategyUtils.concatArrays(queryMetricValuesForSingleItem, itemMetricValues));
	}

	private QueryResult getQueryResult(UniformPath queryPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		SpecItemHistoryIndexAggregation historyIndexAggregation = SpecItemHistoryIndexAggregation
				.of(projectStorageSystem, historyAccessOption);
		// The query is evaluated at the access option's timestamp, or at the current time if none
		// is set, against the aggregated spec item history index.
		List<String> specItemIds = getIssueIds(queryPath, historyAccessOption.getTimestampOrNow(),
				historyIndexAggregation::getAllIdsAsString, historyIndexAggregation,
				QueryableEntityUtils.QueryPreprocessorContext.of(projectStorageSystem,
						globalStorageSystem, currentUser, SpecItemQueryIndex.class));
		if (specItemIds == null) {
			return null;
		} else {
			// Returns one reference list per id, in the same order as specItemIds; QueryResult.of
			// relies on this pairing.
			List<ArrayList<SpecItemCodeReference>> codeReferences = getCodeReferences(specItemIds, historyAccessOption);
			return QueryResult.of(specItemIds, codeReferences);
		}
	}

	private List<ArrayList<SpecItemCodeReference>> getCodeReferences(List<String> specItemIds,
			HistoryAccessOption historyAccessOption) throws StorageException {
		SpecItemCodeReferenceIndex specItemCodeReferenceIndex = projectStorageSystem
				.openProjectIndex(SpecItemCodeReferenceIndex.class, historyAccessOption);
		return specItemCodeReferenceIndex.getValues(specItemIds);
	}

	/** Helper class to hold a query result. */
	private record QueryResult(List<MelnevoIssueId> specItemIds,
							   Map<MelnevoIssueId, List<SpecItemCodeReference>> references) {

		private static QueryResult of(
				List<String> specItemIds, List<? extends List<SpecItemCodeReference>> codeReferences) {
			List<MelnevoIssueId> parsedSpecItemIds = new ArrayList<>(specItemIds.size());
			Map<MelnevoIssueId, List<SpecItemCodeReference>> parsedReferences = new HashMap<>();
			// Ids and reference lists are paired by position. An item whose reference list is null
			// still appears in the id list but gets no map entry.
			CollectionUtils.forEach(specItemIds, codeReferences, (specItemId, specItemCodeReferences) -> {
				MelnevoIssueId parsedSpecItemId = MelnevoIssueId.fromInternalId(specItemId);
				parsedSpecItemIds.add(parsedSpecItemId);
				if (specItemCodeReferences != null) {
					parsedReferences.put(parsedSpecItemId, specItemCodeReferences);
				}
			});
			return new QueryResult(parsedSpecItemIds, parsedReferences);
		}

		private SpecItemTrendItem toTrendItem() {
			// Only items with references contribute to the test count; specItemIds, not the
			// reference map, defines which items the query matched.
			int testCountMetric = SpecItemMetricCalculator.computeSpecItemTestCountMetric(references.values());
			int specItemCount = SpecItemMetricCalculator.computeTestedItemsCount(specItemIds, references);
			return new SpecItemTrendItem(specItemIds, testCountMetric, specItemCount);
		}

		/**
		 * @return a new query result for the single issue id
		 */
		private QueryResult forSingleSpecItem(MelnevoIssueId specItemId) {
			// Collections.singletonMap accepts a null value, so an item without references yields
			// a map holding null for that id.
			return new QueryResult(List.of(specItemId),
					Collections.singletonMap(specItemId, references.get(specItemId)));
		}

	}

	@Override
	protected String getBasicMetricName() {
		return "Spec Items";
	}

	@Override
	protected String getPathPrefix() {
		return SpecItemQueryIndex.SPEC_ITEM_QUERY_PATH_PREFIX;
	}

	@Override
	protected String getPathPrefixWithSeparator() {
		return SpecItemQueryIndex.SPEC_ITEM_QUERY_PATH_PREFIX_WITH_SEPARATOR;
	}

	@Override
	protected SerializationBasedValueIndexBase<StoredQueryDescriptor> getStoredQueryIndex() throws StorageException {
		// The index is opened with a null history access option, unlike the history-dependent
		// lookups elsewhere in this class.
		return projectStorageSystem.openProjectIndex(SpecItemQueryIndex.class, null);
	}

	@Override
	protected SpecItemHistoryIndexAggregation getHistoryIndex(CommitDescriptor commit) throws StorageException {
		return SpecItemHistoryIndexAggregation.of(projectStorageSystem, commit);
	}

	@Override
	public List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException {
		NavigableMap<Long, SpecItemTrendItem> specItemQueryTrend = getSpecItemQueryTrend(uniformPath, start, end);
		return processSpecItemQueryTrend(start, end, specItemQueryTrend);
	}

	private NavigableMap<Long, SpecItemTrendItem> getSpecItemQueryTrend(UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end) throws StorageException {
		StoredQueryDescriptor metricDescriptor = getMetricDescriptorForPath(uniformPath,
				getStoredQueryIndex(), getPathPrefixWithSeparator());
		// The computed trend is copied into a TreeMap so that floor lookups by timestamp are
		// possible.
		NavigableMap<Long, SpecItemTrendItem> specItemTrend = new TreeMap<>(
				QueryableEntityUtils.getSpecItemTrend(getHistoryIndex(end), metricDescriptor.getQuery(),
						start.getTimestamp(), end.getTimestamp(),
						QueryableEntityUtils.QueryPreprocessorContext.of(projectStorageSystem,
								globalStorageSystem, currentUser, SpecItemQueryIndex.class))
						.toMap());
		// If no trend point lies at or before start, the query is evaluated at the start commit
		// and stored under start's timestamp. Without this seed, floor lookups in mergeTrends at
		// early timestamps would find nothing.
		if (specItemTrend.floorEntry(start.getTimestamp()) == null) {
			QueryResult queryResult = getQueryResult(uniformPath,
					IndexUtils.createReadHistoryAccessOption(start));
			// The path already resolved to a descriptor above, so evaluating the query at start is
			// expected to succeed.
			CCSMAssert.isNotNull(queryResult,
					() -> String.format("Expected \"%s\" to be not null for uniform path %s and commit %s",
							"queryResult", uniformPath, start));
			specItemTrend.put(start.getTimestamp(), queryResult.toTrendItem());
		}
		// mergeTrends depends on at least one query trend point being present.
		CCSMAssert.isFalse(specItemTrend.isEmpty(), "Expected spec item trend to not be empty");
		return specItemTrend;
	}

	private @NonNull List<TrendEntry<Object[]>> processSpecItemQueryTrend(CommitDescriptor start,
			CommitDescriptor end, NavigableMap<Long, SpecItemTrendItem> queryTrend) throws StorageException {
		Map<MelnevoIssueId, NavigableMap<Long, Object[]>> specItemsTrends = buildTrendPerSpecItem(start,
				end, queryTrend);
		return mergeTrends(queryTrend, specItemsTrends);
	}

	private List<TrendEntry<Object[]>> mergeTrends(NavigableMap<Long, SpecItemTrendItem> queryTrend,
			Map<MelnevoIssueId, NavigableMap<Long, Object[]>> specItemsTrends) throws StorageException {
		MetricDirectorySchema itemSchema = itemSpecificDelegate.getMetricDirectorySchema();

		SortedSet<Long> allChangeTimestamps = getAllChangeTimestamps(queryTrend, specItemsTrends);
		List<TrendEntry<Object[]>> result = new ArrayList<>(allChangeTimestamps.size());
		// For each timestamp, the query state in force at that time is the latest trend point at
		// or before it.
		for (long changeTimestamp : allChangeTimestamps) {
			SpecItemTrendItem queryTrendItem = queryTrend.floorEntry(changeTimestamp).getValue();

			// Capacity is a hint only. The loop below follows the item ids stored in the trend
			// item.
			List<Object[]> itemMetrics = new ArrayList<>(queryTrendItem.getSpecItemCount());
			for (MelnevoIssueId specItem : queryTrendItem.getSpecItems()) {
				// Every item seen in any query trend point has a trend map, because
				// buildTrendPerSpecItem visits all points. The floor lookup relies on that trend
				// being seeded at or before the point where the item first matched.
				itemMetrics.add(specItemsTrends.get(specItem).floorEntry(changeTimestamp).getValue());
			}

			result.add(new TrendEntry<>(changeTimestamp,
					mergeQueryAndItemMetrics(getMetricValues(queryTrendItem), itemMetrics, itemSchema)));
		}
		return result;
	}

	private static @NonNull SortedSet<Long> getAllChangeTimestamps(
			NavigableMap<Long, SpecItemTrendItem> queryTrend,
			Map<MelnevoIssueId, NavigableMap<Long, Object[]>> specItemTrends) {
		// Union of all change points. Example: query keys {10, 20} and item keys {15} give 10, 15,
		// 20, so at 15 the query state from 10 is combined with the item value from 15.
		SortedSet<Long> allChangeTimestamps = new TreeSet<>(queryTrend.keySet());
		for (NavigableMap<Long, Object[]> specItemTrend : specItemTrends.values()) {
			allChangeTimestamps.addAll(specItemTrend.keySet());
		}
		return allChangeTimestamps;
	}

	private static Object[] mergeQueryAndItemMetrics(Object[] queryMetrics,
			List<Object[]> itemMetrics, MetricDirectorySchema schema) {
		// Item rows are reduced with the delegate schema's aggregations. This mirrors
		// aggregateEntries on the current-value path, so history rows and directory rows share one
		// layout.
		Object[] aggregatedItemMetrics = MetricRetrievalStrategyUtils.aggregateMetrics(itemMetrics, schema);
		return MetricRetrievalStrategyUtils.concatArrays(queryMetrics, aggregatedItemMetrics);
	}

	private Map<MelnevoIssueId, NavigableMap<Long, Object[]>> buildTrendPerSpecItem(CommitDescriptor start,
			CommitDescriptor end, NavigableMap<Long, SpecItemTrendItem> queryTrend) throws StorageException {
		Map<MelnevoIssueId, NavigableMap<Long, Object[]>> specItemTrends = new HashMap<>();
		// TreeMap entries come in ascending timestamp order, so the first time an item is seen is
		// the earliest point at which the query matched it.
		for (Entry<Long, SpecItemTrendItem> queryTrendEntry : queryTrend.entrySet()) {
			long queryTrendEntryTimestamp = queryTrendEntry.getKey();
			for (MelnevoIssueId matchedSpecItem : queryTrendEntry.getValue().getSpecItems()) {
				// Each item's trend is fetched only once, passing that earliest timestamp.
				if (!specItemTrends.containsKey(matchedSpecItem)) {
					specItemTrends.put(matchedSpecItem,
							getSpecItemTrend(start, end, matchedSpecItem, queryTrendEntryTimestamp));
				}
			}
		}
		return specItemTrends;
	}

	private NavigableMap<Long, Object[]> getSpecItemTrend(CommitDescriptor start,
			CommitDescriptor end, MelnevoIssueId specItemId, long firstOccurrenceInQueryTrend)
			throws StorageException {
		UniformPath path = specItemId.computeUniformPath(itemUniformPathType);
		List<TrendEntry<Object[]>> history = itemSpecificDelegate.extractMetricHistory(path, start, end);
		NavigableMap<Long, Object[]> result = new TreeMap<>();
		for (TrendEntry<Object[]> trendEntry : history) {
			result.put(trendEntry.timestamp(), trendEntry.value());
		}
		// If the delegate history has no value at or before the item's first match, the item's
		// current value at that moment on the end branch is read and stored there, so that later
		// floor lookups succeed.
		if (result.floorKey(firstOccurrenceInQueryTrend) == null) {
			MetricDirectoryEntry directoryEntry = itemSpecificDelegate.getMetricDirectoryEntry(path,
					IndexUtils.createReadHistoryAccessOption(
							new CommitDescriptor(end.getBranchName(), firstOccurrenceInQueryTrend)));
			if (directoryEntry != null) {
				result.put(firstOccurrenceInQueryTrend, directoryEntry.getValues());
			}
		}
		// An item with neither history nor a readable value at its first match cannot be merged,
		// so processing stops with a description of the range.
		if (result.isEmpty()) {
			throw new IllegalStateException("Unable to build trend for item " + specItemId + " start: " + start
					+ " end: " + end);
		}
		return result;
	}

	private static Object[] getMetricValues(QueryResult queryResult) {
		// Goes through a trend item so that current values and history rows use one calculation.
		return getMetricValues(queryResult.toTrendItem());
	}

	private static Object[] getMetricValues(SpecItemTrendItem trendItem) {
		// All three values are stored as doubles. Coverage is derived from the tested item count
		// relative to the total count, for example 3 tested out of 4 items.
		double specItemCount = trendItem.getSpecItemCount();
		double testCountMetric = trendItem.getTestReferencesCount();
		double specItemCoverageCount = SpecItemMetricCalculator.computeSpecItemCoverageMetric(
				trendItem.getTestedItemsCount(), trendItem.getSpecItemCount());
		return new Object[] { specItemCount, testCountMetric, specItemCoverageCount };
	}

	/**
	 * Example: query path segments [a, b] and an item with internal id X give [a, b, X], with the
	 * query path's type.
	 */
	private static UniformPath buildItemSpecificUniformPath(UniformPath queryPath, MelnevoIssueId itemId) {
		List<String> segments = new ArrayList<>(queryPath.getPathSegments());
		segments.add(itemId.getInternalId());
		return UniformPath.of(queryPath.getType(), segments);
	}

}
