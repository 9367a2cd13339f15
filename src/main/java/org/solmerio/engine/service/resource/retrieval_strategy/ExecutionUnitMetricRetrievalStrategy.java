/*
 * Supplies metric retrieval for execution units without reading stored data. It plugs a fresh,
 * unfilled index into the lookups inherited from IndexMetricRetrievalStrategyBase and overrides
 * the schema and history methods with fixed empty results. Callers therefore get no entries, no
 * schema entries and no trend values, whatever path, access option or commits they pass.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link IMetricRetrievalStrategy} for execution units. Metric directory entries are read from an empty in-memory
 * index and the schema is always empty.
 * <p>
 * The method {@link #extractMetricHistory} returns an empty list
 */
public class ExecutionUnitMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

	public ExecutionUnitMetricRetrievalStrategy(
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
			User currentUser) {
		super(projectStorageSystem, globalStorageSystem, currentUser);
	}

	@Override
	protected MetricDirectoryIndex openMetricDirectoryIndex(HistoryAccessOption historyAccessOption)
			throws StorageException {
		// A new store is created on every call, so nothing carries over between calls. The
		// inherited getMetricDirectoryEntry therefore finds no entry and, for a non-empty path,
		// logs a warning before returning null.
		return new MetricDirectoryIndex(new InMemoryStore());
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException {
		// The access option is ignored. The inherited getMetricDirectorySchemaEntry looks names up
		// in the schema from the overload without arguments, which is also empty.
		return new MetricDirectorySchema();
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		return new MetricDirectorySchema();
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end) {
		// Path and commits are ignored, and no commit index is opened, unlike extractTrend in the
		// base class.
		return List.of();
	}
}
