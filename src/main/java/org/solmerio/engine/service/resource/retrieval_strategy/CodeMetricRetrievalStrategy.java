/*
 * Serves code metrics for a project from directory, schema and trend indices opened by name from
 * the project storage system. Trend slicing and the base entry lookups are inherited from
 * IndexMetricRetrievalStrategyBase. On top of those lookups, it hides entries whose uniform paths
 * start with "-architectures-" or "-architecture-files-". A list query drops such entries, and a
 * single-entry query removes those two keys as children when the stripped path is empty.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Extracts code metrics from the {@link MetricDirectoryIndex} and
 * {@link MetricTrendIndex} of a project, taking care to exclude any artificial
 * entries (i.e. paths of the form "-architecture(s)-...").
 */
public class CodeMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

	public CodeMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser) {
		super(projectStorageSystem, globalStorageSystem, currentUser);
	}

	@Override
	protected MetricDirectoryIndex openMetricDirectoryIndex(
			HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, 
				"metrics-dir", historyAccessOption);
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(MetricSchemaIndex.class,
				"metric-schema", historyAccess).getPublicSchema();
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		return getMetricDirectorySchema(HistoryAccessOption.readHeadUnbranched());
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end) throws StorageException {
		MetricTrendIndex trendIndex = projectStorageSystem.openProjectIndex(MetricTrendIndex.class,
				"metric-trend", null);
		return extractTrend(trendIndex, uniformPath, start, end);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
	                                                    HistoryAccessOption historyAccessOption) throws StorageException {
		// The stripped form is used only to decide whether children must be removed. The base
		// lookup still receives the unstripped path.
		String path = stripPath(uniformPath);
		MetricDirectoryEntry entry = super.getMetricDirectoryEntry(uniformPath, historyAccessOption);

		// A null entry means nothing is stored for the path, and it is returned unchanged.
		if (entry != null) {
			removeArtificialPaths(path, entry);
		}

		return entry;
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
	                                                            HistoryAccessOption historyAccessOption) throws StorageException {

		List<MetricDirectoryEntry> metricDirectoryEntries = super.getMetricDirectoryEntries(uniformPathPrefixes,
				historyAccessOption);

		// The base order is kept. Each entry is judged by its own uniform path only, so an entry
		// is dropped just when that path itself starts with one of the two prefixes.
		return metricDirectoryEntries.stream().filter(metricDirectoryEntry -> !isArtificialEntry(metricDirectoryEntry))
				.collect(Collectors.toList());
	}

	/**
	 * Matches on the start of the path string, so "-architectures-/x" is artificial while
	 * "src/-architectures-" is not.
	 */
	private static boolean isArtificialEntry(MetricDirectoryEntry metricDirectoryEntry) {
		return metricDirectoryEntry.getUniformPath().startsWith("-architectures-")
				|| metricDirectoryEntry.getUniformPath().startsWith("-architecture-files-");
	}

	/**
	 * Edits the entry in place. The two child keys are removed only when the stripped path is the
	 * empty string; for any other path the entry is left as it is.
	 */
	private static void removeArtificialPaths(String uniformPath, MetricDirectoryEntry entry) {
		if (uniformPath.isEmpty()) {
			entry.removeChild("-architectures-");
			entry.removeChild("-architecture-files-");
		}
	}
}
