/*
 * Implements the value lookup shared by all retrievers: subclasses supply the schema and the
 * directory entry lookup, and getMetricValue combines them into one value. The path is validated
 * first, then the entry is fetched, then the metric's position in the schema picks the value from
 * the entry.
 */
package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Base class for retrieving metric values from various sources. */
abstract class MetricDataRetrieverBase implements IMetricDataRetriever {

	protected final SchemaAwareStorageSystem projectStorageSystem;
	protected final MetricDirectorySchema metricSchema;

	protected final ILogger logger;

	MetricDataRetrieverBase(SchemaAwareStorageSystem projectStorageSystem, MetricDirectorySchema metricSchema,
			ILogger logger) {
		this.projectStorageSystem = projectStorageSystem;
		this.metricSchema = metricSchema;
		this.logger = logger;
	}

	@Override
	public Optional<Object> getMetricValue(String metricName, String uniformPathWithSubPath,
                                           HistoryAccessOption historyAccessOption)
			throws StorageException {

		// An invalid path returns empty without any storage access.
		if (!UniformPath.isValidPath(uniformPathWithSubPath)) {
			return Optional.empty();
		}

		Optional<MetricDirectoryEntry> directoryEntry = getDirectoryEntry(uniformPathWithSubPath, historyAccessOption);
		if (!directoryEntry.isPresent()) {
			return Optional.empty();
		}

		// Checked only after an entry was found, so an unknown metric on a path with no entry
		// returns empty instead of throwing.
		int metricPositionIndex = metricSchema.getValuePosition(metricName);
		if (metricPositionIndex == -1) {
			throw new StorageException(metricName + " does not exist in the schema.");
		}
		// A null value at that position becomes an empty Optional.
		return Optional.ofNullable(directoryEntry.get().getValueWithoutNullAssert(metricPositionIndex));
	}
}
