package com.melnevo.service.system.performance;

import java.util.Map.Entry;

import org.solmerio.engine.index.run.performance.PerformanceDetailEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Allows downloading the performance details.
 */
@ASolmeRioService(id = "performance-details.csv", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Allows downloading the performance details.")
public class PerformanceDetailsDownloadService extends PerformanceDataDownloadServiceBase {

	@Override
	protected String createCsvContent() throws StorageException {
		PairList<String, PerformanceIndexBase> performanceIndexes = openPerformanceIndexes();
		StringBuilder builder = new StringBuilder();

		builder.append("Project").append(SEPARATOR);
		builder.append("State").append(SEPARATOR);
		builder.append("Trigger").append(SEPARATOR);
		builder.append("Worker").append(SEPARATOR);

		builder.append("Start (timestamp)").append(SEPARATOR);
		builder.append("Duration (sec)").append(SEPARATOR);
		builder.append("Storage Calls").append(SEPARATOR);
		builder.append("Storage Time (sec)").append(SEPARATOR);
		builder.append("Memory (MB)").append(SEPARATOR);
		builder.append("Section Name").append(SEPARATOR);
		builder.append(" Section Time (sec)").append(SEPARATOR);
		builder.append("\n");

		for (int i = 0; i < performanceIndexes.size(); i++) {
			for (PerformanceDetailEntry detail : performanceIndexes.getSecond(i).getAllDetails()) {
				// This column takes the project name from the detail entry itself, not from the
				// pair key. This differs from the other exports.
				builder.append(detail.getProject()).append(SEPARATOR);
				builder.append(detail.getState()).append(SEPARATOR);
				builder.append(detail.getTrigger()).append(SEPARATOR);
				builder.append(detail.getWorker()).append(SEPARATOR);

				builder.append(detail.getStartTime()).append(SEPARATOR);
				builder.append(detail.getDurationMillis() / 1000.).append(SEPARATOR);

				builder.append(detail.getStorageCalls()).append(SEPARATOR);
				builder.append(detail.getStorageTimeMillis() / 1000.).append(SEPARATOR);
				// The value is divided twice to convert bytes to MB; for example 1048576 bytes
				// becomes 1.0.
				builder.append(detail.getMaxMemoryBytes() / 1024. / 1024.).append(SEPARATOR);

				// Each section appends a name and time pair. The row length therefore varies with
				// the number of sections.
				for (Entry<String, Long> entry : detail.getSectionTimeMillis().entrySet()) {
					builder.append(entry.getKey()).append(SEPARATOR);
					builder.append(entry.getValue() / 1000.).append(SEPARATOR);
				}
				builder.append("\n");
			}
		}
		return builder.toString();
	}
}
