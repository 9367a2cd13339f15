package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Reads metric values of one metric source (e.g. code metrics or issue metrics). */
public interface IMetricDataRetriever {

	/**
	 * Returns the value of the metric for the path at the time given by the access option, or empty if the path has
	 * no value for it.
	 */
	Optional<Object> getMetricValue(String metricName, String uniformPathWithSubPath,
			HistoryAccessOption historyAccessOption) throws StorageException;

	/** Returns the schema entry of the metric, or empty if the source has no such metric. */
	Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName);

	/** Returns the metric entry of the path at the time given by the access option, or empty if there is none. */
	Optional<MetricDirectoryEntry> getDirectoryEntry(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException;
}
