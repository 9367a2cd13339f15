package org.solmerio.engine.index.run.performance;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;

/**
 * Entry class to store details about a performance measurement.
 */
public class PerformanceDetailEntry implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The analysis state. */
	private final EAnalysisState state;

	/** The trigger. */
	private final String trigger;

	/** The project. */
	private final String project;

	/** The worker id. */
	private final String worker;

	/** The scheduling commit at the time of the analysis. */
	private final CommitDescriptor schedulingCommit;

	/** The start time in milliseconds since epoch. */
	private final long startTime;

	/** The duration in milliseconds. */
	private final long durationMillis;

	/** The maximum memory consumed during this analysis in bytes. */
	private final long maxMemoryBytes;

	/** The number of storage calls used as indicator for the frequency. */
	private final long storageCalls;

	/** The storage time in milliseconds used as indicator for the load. */
	private final long storageTimeMillis;

	/** Section times in milliseconds for detailed performance logging. */
	private LinkedHashMap<String, Long> sectionTimeMillis;

	/**
	 * Used to store statistics of store access during this performance entry. Keys
	 * store IDs
	 */
	private Map<String, Map<EStoreOperation, StoreOperationStatistics>> storeOperationStatisticsByStore = null;

	/** Constructor. */
	public PerformanceDetailEntry(EAnalysisState state, String trigger, String project, String worker,
			CommitDescriptor commit, long startTime, long durationMillis, long maxMemoryBytes, long storageCalls,
			long storageTimeMillis) {
		// Section times and store statistics are not constructor arguments; they are attached
		// afterwards through the adders and setters.
		this.state = state;
		this.trigger = trigger;
		this.project = project;
		this.worker = worker;
		this.schedulingCommit = commit;
		this.startTime = startTime;
		this.durationMillis = durationMillis;
		this.maxMemoryBytes = maxMemoryBytes;
		this.storageCalls = storageCalls;
		this.storageTimeMillis = storageTimeMillis;
	}

	public EAnalysisState getState() {
		return state;
	}

	public String getTrigger() {
		return trigger;
	}

	public String getProject() {
		return project;
	}

	public String getWorker() {
		return worker;
	}

	public CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getDurationMillis() {
		return durationMillis;
	}

	public long getMaxMemoryBytes() {
		return maxMemoryBytes;
	}

	public long getStorageCalls() {
		return storageCalls;
	}

	public long getStorageTimeMillis() {
		return storageTimeMillis;
	}

	public Map<String, Long> getSectionTimeMillis() {
		// The map is created lazily to keep entries without sections small; callers always get a
		// non-null map.
		if (sectionTimeMillis == null) {
			return Collections.emptyMap();
		}

		return sectionTimeMillis;
	}

	/**
	 * A repeated section name overwrites the earlier time instead of adding to it.
	 */
	public void addSectionTime(String sectionName, long millis) {
		if (sectionTimeMillis == null) {
			sectionTimeMillis = new LinkedHashMap<>();
		}

		sectionTimeMillis.put(sectionName, millis);
	}

	/**
	 * May be null if no statistics were set.
	 */
	public Map<String, Map<EStoreOperation, StoreOperationStatistics>> getStoreOperationStatisticsByStore() {
		return storeOperationStatisticsByStore;
	}

	public void setStoreOperationStatisticsByStore(
			Map<String, Map<EStoreOperation, StoreOperationStatistics>> storeOperationStatisticsByStore) {
		this.storeOperationStatisticsByStore = storeOperationStatisticsByStore;
	}
}
