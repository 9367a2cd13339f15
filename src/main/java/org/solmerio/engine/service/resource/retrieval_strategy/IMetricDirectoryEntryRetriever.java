package org.solmerio.engine.service.resource.retrieval_strategy;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides a method for retrieving {@link MetricDirectoryEntry}s for a given uniform path.
 * 
 * @see IMetricRetrievalStrategy#getMetricDirectoryEntryRetriever
 */
public interface IMetricDirectoryEntryRetriever {

	/**
	 * Returns the {@link MetricDirectoryEntry} of the given uniform path. If no {@link MetricDirectoryEntry} could be
	 * found for the given uniform path, <tt>null</tt> will be returned.
	 */
	@Nullable
	MetricDirectoryEntry getMetricDirectoryEntry(String uniformPath) throws StorageException;
}
