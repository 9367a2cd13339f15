package com.melnevo.index.project;

import java.util.List;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index for external metrics, stores the descriptions keyed on the metric id
 */
@Index(name = ExternalMetricsDescriptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class ExternalMetricsDescriptionIndex extends IndexBase implements IGlobalIndex {

	/**
	 * Name of the index
	 */
	public static final String INDEX_NAME = "external-metrics";

	/**
	 * Default Constructor.
	 */
	public ExternalMetricsDescriptionIndex(IStore store) {
		// This index has no key prefixes; every entry is keyed directly by its metric id.
		super(store);
	}

	/**
	 * @return All metrics that are stored in this index
	 */
	public List<MetricSchemaChangeEntry> getAllMetrics() throws StorageException {
		ResultListCallback<MetricSchemaChangeEntry> callback = new ResultListCallback<>();
		// An empty prefix matches every key, so this returns all stored metrics.
		store.scan(new byte[0], callback);
		return callback.getResultOrThrowException();
	}

	/**
	 * Returns the descriptions for a given metric id
	 */
	public MetricSchemaChangeEntry getMetric(String metricId) throws StorageException {
		return StorageUtils
				.deserialize(store.getWithString(metricId));
	}


	/**
	 * Adds new metrics to the index
	 */
	public void putMetrics(List<MetricSchemaChangeEntry> newEntries) throws StorageException {
		// Entries with the same metric id overwrite each other, so an entry is replaced, not
		// merged.
		PairList<String, byte[]> keysValues = new PairList<>();
		for (MetricSchemaChangeEntry changes : newEntries) {
			keysValues.add(changes.getMetricId(),
					StorageUtils.serialize(changes));
		}

		// One batch write for all entries; an empty list writes nothing.
		store.putWithStrings(keysValues);
	}

	/**
	 * Removes the given metric
	 */
	public void removeMetric(String metricId) throws StorageException {
		store.removeWithString(metricId);
	}
}
