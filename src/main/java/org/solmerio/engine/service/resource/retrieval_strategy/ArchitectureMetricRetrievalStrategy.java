/*
 * Serves a project's metric data by opening three project indices by name from the project storage
 * system. These are a metric directory index for per-path entries, a schema index whose public
 * schema is handed out, and a trend index for per-path history. Slicing a history between two
 * commits is left to the inherited extractTrend, which receives the opened trend index.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Extracts architecture metrics from the {@link MetricDirectoryIndex} and
 * {@link MetricTrendIndex} of a project.
 */
public class ArchitectureMetricRetrievalStrategy
		extends IndexMetricRetrievalStrategyBase {

	public ArchitectureMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser) {
		super(projectStorageSystem, globalStorageSystem, currentUser);
	}

	/**
	 * Opens the directory index under the name "metrics-dir" at the history point the caller
	 * passes in.
	 */
	@Override
	protected MetricDirectoryIndex openMetricDirectoryIndex(
            HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
				"metrics-dir", historyAccessOption);
	}

	/**
	 * Returns only the public schema of the stored schema index, read at the given history point.
	 */
	@Override
	public MetricDirectorySchema getMetricDirectorySchema(
			HistoryAccessOption historyAccess) throws StorageException {
		return projectStorageSystem
				.openProjectIndex(MetricSchemaIndex.class,
						"metric-schema", historyAccess)
				.getPublicSchema();
	}

	/**
	 * Without an explicit history point, the schema is read at the head of the unbranched history.
	 */
	@Override
	public MetricDirectorySchema getMetricDirectorySchema()
			throws StorageException {
		return getMetricDirectorySchema(HistoryAccessOption.readHeadUnbranched());
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(
			UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException {
		// The trend index is opened with a null history option. The start and end commits are
		// applied afterwards, by extractTrend on the opened index.
		MetricTrendIndex trendIndex = projectStorageSystem
				.openProjectIndex(MetricTrendIndex.class, "metric-trend", null);
		return extractTrend(trendIndex, uniformPath, start, end);
	}

}
