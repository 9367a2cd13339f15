/*
 * Produces a semicolon-separated CSV with one row per performance aggregate in the maintenance and
 * project performance indexes. Each row has the index key, state, trigger and execution count,
 * then four sum/average/min/max groups for duration, storage calls, storage time and memory. After
 * these come a section name and its four values, repeated for every section the aggregate holds.
 * The header lists only one section group, so rows with several sections are wider than the
 * header. The static overload takes the indexes directly and needs no service instance.
 */
package com.melnevo.service.system.performance;

import java.util.Map.Entry;

import org.solmerio.engine.index.run.performance.PerformanceAggregateEntry;
import org.solmerio.engine.index.run.performance.PerformanceAggregateEntry.LongRange;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Allows downloading the performance aggregate data.
 */
@ASolmeRioService(id = "performance-aggregate.csv", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Allows downloading the performance aggregate data.")
public class PerformanceAggregateDownloadService extends PerformanceDataDownloadServiceBase {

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

		builder.append("Project").append(SEPARATOR);
		builder.append("State").append(SEPARATOR);
		builder.append("Trigger").append(SEPARATOR);
		builder.append("Count").append(SEPARATOR);

		// Each call adds four header cells, matching the four values appendLongRange writes per
		// range.
		appendLongRangeHeader(builder, "Duration (sec)");
		appendLongRangeHeader(builder, "Storage Calls");
		appendLongRangeHeader(builder, "Storage Time (sec)");
		appendLongRangeHeader(builder, "Memory (MB)");

		// A separator follows this column before the range columns written by appendLongRangeHeader.
		// In the data rows, the section key is likewise followed by a separator and then its range.
		builder.append("Section Name").append(SEPARATOR);
		appendLongRangeHeader(builder, "Section Time (sec)");

		builder.append("\n");

		// The first element of each pair supplies the Project column; the second is the index
		// whose aggregates are listed.
		for (int i = 0; i < performanceIndexes.size(); i++) {
			for (PerformanceAggregateEntry aggregate : performanceIndexes.getSecond(i).getAllAggregates()) {
				builder.append(performanceIndexes.getFirst(i)).append(SEPARATOR);
				builder.append(aggregate.getState()).append(SEPARATOR);
				builder.append(aggregate.getTrigger()).append(SEPARATOR);

				// The execution count is reused as the divisor for every average in this row.
				long count = aggregate.getExecutionCount();
				builder.append(count).append(SEPARATOR);

				// A divider of 1000 turns milliseconds into seconds, for example a sum of 4500 ms
				// prints as 4.5.
				appendLongRange(builder, aggregate.getDurationMillis(), count, 1000.);
				// A divider of 1 leaves the value unscaled, but the division still happens in
				// double, so 12 calls print as 12.0.
				appendLongRange(builder, aggregate.getStorageCalls(), count, 1);
				appendLongRange(builder, aggregate.getStorageTimeMillis(), count, 1000.);
				// Bytes become megabytes, for example 3145728 / (1024 * 1024) prints as 3.0.
				appendLongRange(builder, aggregate.getMaxMemoryBytes(), count, 1024. * 1024.);

				// Section columns follow the map's iteration order, and their number varies from
				// row to row.
				for (Entry<String, LongRange> entry : aggregate.getSectionTimeMillis().entrySet()) {
					builder.append(entry.getKey()).append(SEPARATOR);
					appendLongRange(builder, entry.getValue(), count, 1000.);
				}
				builder.append("\n");
			}
		}
		return builder.toString();
	}

	/**
	 * Writes the header for a {@link LongRange}.
	 */
	private static void appendLongRangeHeader(StringBuilder builder, String name) {
		// Labels are written in the order appendLongRange fills them: sum, average, min, max.
		builder.append("Sum: " + name).append(SEPARATOR);
		builder.append("Avg: " + name).append(SEPARATOR);
		builder.append("Min: " + name).append(SEPARATOR);
		builder.append("Max: " + name).append(SEPARATOR);
	}

	/**
	 * Writes a {@link LongRange} to the CSV.
	 */
	private static void appendLongRange(StringBuilder builder, LongRange range, long count, double divider) {
		// The divider is a double, so the sum is printed as a fractional value in the target unit.
		builder.append(range.getSum() / divider).append(SEPARATOR);

		// With no executions the average cell is "-"; this avoids dividing by a count of zero.
		if (count == 0) {
			builder.append("-").append(SEPARATOR);
		} else {
			// The sum is averaged over the row's execution count before being scaled, for example
			// 4500 ms over 2 runs gives 2250 / 1000 = 2.25 seconds.
			builder.append((range.getSum() / count) / divider).append(SEPARATOR);
		}

		// Min and max are only scaled, not divided by the count.
		builder.append(range.getMin() / divider).append(SEPARATOR);
		builder.append(range.getMax() / divider).append(SEPARATOR);
	}
}
