/*
 * Reads metrics for non-code artifacts from the project's process-metric indexes. Directory,
 * schema and trend lookups each open a separately named process index through the project storage
 * system. The base class supplies the rest of the retrieval, including extractTrend.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;

import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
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
 * Metric retrieval strategy for the NonCode part of the trace.
 * 
 */
public class NonCodeMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

	/** Constructor */
	protected NonCodeMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
			User currentUser) {
		super(projectStorageSystem, globalStorageSystem, currentUser);
	}

	/**
	 * Hook overridden from the base class; it opens the process-metrics directory index under the
	 * caller's history access option.
	 */
	@Override
	protected MetricDirectoryIndex openMetricDirectoryIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE,
				"process-metrics-dir", historyAccessOption);
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException {
		// Opens the schema index and returns only its public schema.
		return projectStorageSystem
				.openProjectIndex(ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE,
						"process-metric-schema", historyAccess)
				.getPublicSchema();
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		// Without an explicit option, reads the schema at the head of the unbranched history.
		return getMetricDirectorySchema(HistoryAccessOption.readHeadUnbranched());
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start, CommitDescriptor end)
			throws StorageException {
		// Unlike the directory and schema lookups, the trend index is opened with a null history
		// access option instead of one passed in. The commit range start to end is handed to the
		// inherited extractTrend.
		MetricTrendIndex trendIndex = projectStorageSystem.openProjectIndex(
				ProcessArtifactIndexes.PROCESS_METRICS_TREND_INDEX_TYPE,
				"process-metric-trend", null);
		return extractTrend(trendIndex, uniformPath, start, end);
	}
}
