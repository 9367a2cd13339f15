package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;

import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Interface with all necessary methods to retrieve metrics from an index table or comparable storage system.
 * For different paths within a project, different retrieval strategies might be necessary. To provide more specific
 * instructions, the HistoryAccessOption of every relevant function can be used.
 */
public interface IMetricRetrievalStrategy {

	/**
	 * Returns the complete {@link MetricDirectorySchema} including all Schema entries for the
	 * Metrics recorded during the commit specified by the given {@link HistoryAccessOption}.
	 */
	MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException;

	/**
	 * Returns the unbranched {@link MetricDirectorySchema} including all Schema entries for the
	 * default branch
	 */
	MetricDirectorySchema getMetricDirectorySchema() throws StorageException;

	/**
	 * Returns the {@link MetricDirectorySchemaEntry} for the given metric, or <code>null</code>, if the metric
	 * does not exist.
	 */
	MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException;

	/**
	 * Returns the {@link MetricDirectoryEntry} of the given uniform path. If no
	 * {@link MetricDirectoryEntry} could be found for the given uniform path,
	 * <tt>null</tt> will be returned.
	 */
	MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException;

	/**
	 * Returns the {@link MetricDirectoryEntry}s for the given uniform path prefixes.
	 */
	List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption)
			throws StorageException;

	/**
	 * Returns the historical trend values of the metrics for a specific path between the two given commits.
	 */
	List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException;

	/**
	 * Returns a retriever object that can be used to retrieve metric values for paths.
	 */
	default IMetricDirectoryEntryRetriever getMetricDirectoryEntryRetriever(HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The retriever takes a plain string path and converts it to a UniformPath on each call;
		// the history access option is fixed when the retriever is created.
		return uniformPath -> getMetricDirectoryEntry(UniformPathCompatibilityUtil.convert(uniformPath),
				historyAccessOption);
	}
}
