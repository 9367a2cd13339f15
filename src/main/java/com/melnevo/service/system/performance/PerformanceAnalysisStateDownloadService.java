/*
 * Produces a semicolon-separated CSV listing every recorded analysis state change in the
 * maintenance and project performance indexes. It walks each index's map from analysis state to
 * timestamp and writes one row per map entry. Each row holds the index key, the state, the raw
 * timestamp and a UI-formatted form of that same timestamp.
 */
package com.melnevo.service.system.performance;

import java.util.Map.Entry;

import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Allows downloading timing of analysis state changes.
 */
@ASolmeRioService(id = "performance-state-changes.csv", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Allows downloading timing of analysis state changes.")
public class PerformanceAnalysisStateDownloadService extends PerformanceDataDownloadServiceBase {

	@Override
	protected String createCsvContent() throws StorageException {
		PairList<String, PerformanceIndexBase> performanceIndexes = openPerformanceIndexes();
		StringBuilder builder = new StringBuilder();

		builder.append("Project").append(SEPARATOR);
		builder.append("State").append(SEPARATOR);
		builder.append("Timestamp").append(SEPARATOR);
		// The header ends with a line break after its fourth column, whereas each data row writes
		// a separator after all four values.
		builder.append("Readable Time").append("\n");

		// Rows are grouped by index, maintenance first, as ordered by openPerformanceIndexes.
		for (int i = 0; i < performanceIndexes.size(); i++) {
			for (Entry<EAnalysisState, Long> entry : performanceIndexes.getSecond(i).getStateChangeTimestamps()
					.entrySet()) {
				builder.append(performanceIndexes.getFirst(i)).append(SEPARATOR);
				builder.append(entry.getKey()).append(SEPARATOR);
				// The stored Long value is written unformatted, then reused for the readable
				// column so both columns describe the same instant.
				builder.append(entry.getValue()).append(SEPARATOR);
				builder.append(DateUtils.getUiFormattedDateString(entry.getValue())).append(SEPARATOR);
				builder.append("\n");
			}
		}

		return builder.toString();
	}
}
