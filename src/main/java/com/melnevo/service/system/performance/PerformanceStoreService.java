/*
 * Produces a semicolon-separated CSV of store operation statistics, with one row per store entry
 * of each aggregate in each performance index. A row holds the index key, state, trigger,
 * execution count and store name, then five totals summed over the operations recorded for that
 * store. After these come five values for every EStoreOperation constant in enum order, written as
 * zeros where that operation has no statistics. HEADING_TYPES_PER_OPERATION and
 * STATISTIC_RETRIEVERS_MAPPINGS are parallel lists, label and extractor at the same position, so
 * both must change together. With N operation constants, every row and the header have 5 + 5 + 5N
 * value columns after the store name.
 */
package com.melnevo.service.system.performance;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.ToLongFunction;

import org.solmerio.engine.index.run.performance.PerformanceAggregateEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Allows downloading the store performance aggregate data.
 */
@ASolmeRioService(id = "performance-store-details.csv", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Allows downloading the store performance aggregate data.")
public class PerformanceStoreService extends PerformanceDataDownloadServiceBase {

	/** Headings for statistics per operation. */
	private static final String[] HEADING_TYPES_PER_OPERATION = { "Operations", "Time Ms", "Keys", "Key Bytes",
			"Value Bytes" };

	/** Mappings to get required raw information from {@link StoreOperationStatistics}. */
	private static final List<ToLongFunction<? super StoreOperationStatistics>> STATISTIC_RETRIEVERS_MAPPINGS = Arrays
			.asList(StoreOperationStatistics::getNumberOfOperations, StoreOperationStatistics::getOperationDurationMs,
					StoreOperationStatistics::getKeysInOperation, StoreOperationStatistics::getKeyBytesRead,
					StoreOperationStatistics::getValueBytesRead);

	@Override
	protected String createCsvContent() throws StorageException {
		// Delegates to the static overload with the indexes gathered by the base class.
		return createCsvContent(openPerformanceIndexes());
	}

	/**
	 * Creates the CSV content using the given entries.
	 */
	public static String createCsvContent(PairList<String, PerformanceIndexBase> performanceIndexes)
			throws StorageException {
		StringBuilder builder = new StringBuilder();

		addCsvHeader(builder);

		for (int i = 0; i < performanceIndexes.size(); i++) {
			// Aggregates without storage statistics produce no rows at all.
			for (PerformanceAggregateEntry aggregate : performanceIndexes.getSecond(i).getAllAggregates()) {
				for (Entry<String, Map<EStoreOperation, StoreOperationStatistics>> statisticEntry : aggregate
						.getStorageOperationStatistics().entrySet()) {

					builder.append(performanceIndexes.getFirst(i)).append(SEPARATOR);
					builder.append(aggregate.getState()).append(SEPARATOR);
					builder.append(aggregate.getTrigger()).append(SEPARATOR);
					// The execution count is written as is; none of the store figures are divided
					// by it.
					builder.append(aggregate.getExecutionCount()).append(SEPARATOR);
					builder.append(statisticEntry.getKey()).append(SEPARATOR);

					Map<EStoreOperation, StoreOperationStatistics> statsByOperation = statisticEntry.getValue();
					// Built into a separate buffer first, but appended only after the totals so
					// the row matches the header order: totals, then per-operation columns.
					StringBuilder statisticsPerOperation = addStatisticsPerOperation(statsByOperation);
					addSummaries(builder, statsByOperation);
					builder.append(statisticsPerOperation);

					builder.append("\n");
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Adds summary columns for the totals in this CSV export.
	 */
	private static void addSummaries(StringBuilder builder,
			Map<EStoreOperation, StoreOperationStatistics> statsByOperation) {
		for (ToLongFunction<? super StoreOperationStatistics> mapper : STATISTIC_RETRIEVERS_MAPPINGS) {
			// Each total uses the extractor at the same position as its "Total" header label.
			builder.append(getSum(statsByOperation, mapper)).append(SEPARATOR);
		}
	}

	/**
	 * Add CSV columns for all supported store operation types.
	 */
	private static StringBuilder addStatisticsPerOperation(
			Map<EStoreOperation, StoreOperationStatistics> statsByOperation) {
		StringBuilder subBuilder = new StringBuilder();
		// Iterating the enum rather than the map gives every row the same column positions,
		// whatever operations were recorded.
		for (EStoreOperation operation : EStoreOperation.values()) {
			StoreOperationStatistics stats = statsByOperation.get(operation);
			if (stats != null) {
				for (ToLongFunction<? super StoreOperationStatistics> mapper : STATISTIC_RETRIEVERS_MAPPINGS) {
					subBuilder.append(mapper.applyAsLong(stats)).append(SEPARATOR);
				}
			} else {
				// The zero count comes from the heading array, so a missing operation still fills
				// exactly as many cells as the extractors would.
				for (int h = 0; h < HEADING_TYPES_PER_OPERATION.length; h++) {
					subBuilder.append("0").append(SEPARATOR);
				}
			}
		}
		// Returned unappended so the caller controls where these columns land in the row.
		return subBuilder;
	}

	/**
	 * Adds the header.
	 */
	private static void addCsvHeader(StringBuilder builder) {
		builder.append("Project").append(SEPARATOR);
		builder.append("State").append(SEPARATOR);
		builder.append("Trigger").append(SEPARATOR);
		builder.append("Trigger Executions").append(SEPARATOR);
		builder.append("Store").append(SEPARATOR);
		// One "Total" label per heading, aligned with the five sums written by addSummaries.
		for (String heading : HEADING_TYPES_PER_OPERATION) {
			builder.append("Total " + heading).append(SEPARATOR);
		}
		for (EStoreOperation operation : EStoreOperation.values()) {
			for (String heading : HEADING_TYPES_PER_OPERATION) {
				// The closing parenthesis and the cell delimiter are written as one literal, which
				// matches the current SEPARATOR value of ";".
				builder.append(heading).append(" (").append(operation).append(");");
			}
		}
		builder.append("\n");
	}

	/**
	 * Generates a sum of the given property type from Store Operation Statistics
	 * of all store operations.
	 */
	private static long getSum(Map<EStoreOperation, StoreOperationStatistics> statsByOperation,
			ToLongFunction<? super StoreOperationStatistics> mapper) {
		// Sums only the operations present in the map; an empty map yields 0 for every total.
		return statsByOperation.values().stream().mapToLong(mapper).sum();
	}
}
