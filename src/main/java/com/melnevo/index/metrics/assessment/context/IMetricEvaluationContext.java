package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Gives access to the metric values and schemas needed to evaluate metric thresholds for a path: the values at the
 * current time and at a baseline, from all metric sources.
 */
public interface IMetricEvaluationContext {

	/** Sets the access option of the current state (must not be null). */
	void setCurrentHistoryAccessOption(HistoryAccessOption historyAccessOption);

	/** Sets the access option of the baseline; null for none. */
	void setBaselineHistoryAccessOption(HistoryAccessOption historyAccessOption);

	/** Returns the schema entry of the threshold's metric, or empty if it is unknown. */
	Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(MetricThresholdBase threshold);

	/** Returns the schema entry of the metric in the given source, or empty if it is unknown. */
	Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName,
			EMetricSchemaSource schemaSource);

	/** Returns whether the context's path has a metric entry at the current state. */
	boolean doesMetricDirectoryEntryExistAtCurrentAccessOption() throws StorageException;

	/** Returns the path the threshold is evaluated for: the context's path combined with the threshold's sub path. */
	String getThresholdPath(EvaluatedMetricThreshold threshold);

	/** Returns the context's path combined with the given sub path. */
	String getThresholdPath(String subPath);

	/** Returns the value of the threshold's metric at the current state, or empty if there is none. */
	Optional<Object> getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException;

	/** Returns the value of the threshold's metric at the baseline, or empty if there is none (or no baseline). */
	Optional<Object> getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException;

	/** Returns the value of the metric for the path in the given source at the given time, or empty if there is none. */
	Optional<Object> getMetricValue(String metricName, String uniformPathWithSubPath, EMetricSchemaSource schemaSource,
			HistoryAccessOption historyAccessOption) throws StorageException;

	/** Returns the metric entry of the path in the given source at the given time, or empty if there is none. */
	Optional<MetricDirectoryEntry> getMetricDirectoryEntry(String uniformPathWithSubPath,
			EMetricSchemaSource schemaSource, HistoryAccessOption historyAccessOption) throws StorageException;
}
