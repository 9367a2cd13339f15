package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Global index used to keep track of the workers.
 * 
 */
@Index(name = WorkerIndex.INDEX_NAME)
public class WorkerIndex extends IndexBase implements IGlobalIndex {

	/** The unique name of the index. */
	public static final String INDEX_NAME = "worker";

	/** Constructor. */
	public WorkerIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns a new helper class for managing and accessing information about
	 * the status of workers.
	 */
	public WorkerStatusAccess getWorkerStatusAccess() {
		return new WorkerStatusAccess();
	}

	/** Wrapper class for storing and retrieving information about worker status. */
	public class WorkerStatusAccess {

		/**
		 * The prefix used for all status information in combination with a
		 * worker.
		 */
		private static final String WORKER_PREFIX = "worker:";

		/**
		 * The prefix used for all status cache information in combination with
		 * a worker.
		 */
		private static final String WORKER_CACHE_PREFIX = "worker-cache:";

		/** Return an ordered list of all workers and their current status. */
		public PairList<String, WorkerStatus> listWorkers() throws StorageException {
			PairList<String, WorkerStatus> result = new PairList<>();
			ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

				@Override
				protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
					// Keys are the prefix plus the worker ID, so stripping the prefix gives back
					// the bare ID, e.g. "worker:w1" becomes "w1".
					result.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), WORKER_PREFIX),
							StorageUtils.<WorkerStatus> deserialize(value));
				}
			};

			// Scanning "worker:" does not match "worker-cache:" keys, because the seventh
			// character differs (':' versus '-').
			store.scan(WORKER_PREFIX, callback);
			// Rethrows what the callback caught during the scan, so a failing entry fails the
			// whole listing.
			callback.throwCaughtException();

			return result;
		}

		/**
		 * Return an ordered list of all workers and their current status cache.
		 */
		public PairList<String, WorkerStatusCache> listWorkersCache() throws StorageException {
			PairList<String, WorkerStatusCache> result = new PairList<>();
			ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
				@Override
				protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
					result.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), WORKER_CACHE_PREFIX),
							StorageUtils.<WorkerStatusCache> deserialize(value));
				}
			};

			store.scan(WORKER_CACHE_PREFIX, callback);
			callback.throwCaughtException();

			return result;
		}

		/**
		 * Returns a list of worker status corresponding to the given worker ids.
		 */
		public List<WorkerStatus> getWorkerStatus(List<String> workerIds) throws StorageException {
			// Returns one result per ID, in the same order as workerIds.
			List<String> keys = CollectionUtils.map(workerIds, id -> WORKER_PREFIX + id);
			return CollectionUtils.mapWithException(store.getWithStrings(keys),
					value -> StorageUtils.<WorkerStatus> deserialize(value));
		}

		/** Publishes the given status to the store. */
		public void publishStatus(WorkerStatus status) throws StorageException {
			publishStatus(Collections.singletonList(status));
		}

		/** Publishes the given status list to the store. */
		public void publishStatus(List<WorkerStatus> statusList) throws StorageException {

			// Previous caches are read before anything is written, in statusList order, so each
			// new status is paired with its own old cache.
			List<WorkerStatusCache> previousWorkerStatusCaches = getWorkerStatusCaches(statusList);
			PairList<String, byte[]> keysValues = new PairList<>();

			CollectionUtils
					.forEachWithException(statusList, previousWorkerStatusCaches,
							(WorkerStatus newStatus,
									WorkerStatusCache previousStatus) -> {
								keysValues.add(WORKER_PREFIX + newStatus.getWorkerId(),
										StorageUtils.serialize(newStatus));

								WorkerStatusCache workerStatusCache;
								// when the worker is not active, keep the
								// previous cache
								if (!newStatus.isActive() && previousStatus != null) {
									workerStatusCache = previousStatus;
								} else {
									// Active workers, and inactive workers without a stored cache,
									// get a fresh snapshot of the new status.
									workerStatusCache = new WorkerStatusCache(newStatus);
								}
								keysValues.add(WORKER_CACHE_PREFIX + newStatus.getWorkerId(),
										StorageUtils.serialize(workerStatusCache));

							});

			// Status and cache entries for all workers are written in one batched put.
			store.putWithStrings(keysValues);
		}

		/** Returns worker status caches for respective worker status */
		private List<WorkerStatusCache> getWorkerStatusCaches(List<WorkerStatus> statusList) throws StorageException {

			List<String> workerStatusCacheKeys = CollectionUtils.map(statusList,
					status -> WORKER_CACHE_PREFIX + status.getWorkerId());
			return StorageUtils.deserializeValues(store.getWithStrings(workerStatusCacheKeys));
		}

		/** Deletes all entries. */
		public void deleteAllEntries() throws StorageException {
			// The two prefixes do not overlap, so each one needs its own removal.
			store.removeByPrefix(StringUtils.stringToBytes(WORKER_PREFIX));
			store.removeByPrefix(StringUtils.stringToBytes(WORKER_CACHE_PREFIX));
		}

		/** Deletes the given entry from the store. */
		public void deleteEntry(String workerId) throws StorageException {
			store.removeWithString(WORKER_PREFIX + workerId);
			store.removeWithString(WORKER_CACHE_PREFIX + workerId);
		}

	}

	/**
	 * Returns a new helper class for managing and accessing information about
	 * jobs assigned to workers.
	 */
	public JobAssignmentAccess getJobAssignmentAccess() {
		return new JobAssignmentAccess();
	}

	/**
	 * Helper class to manage job assignments. See {@link Scheduler}.
	 */
	public class JobAssignmentAccess {

		/** Prefix for the job that is currently assigned to a worker. */
		private static final String ASSIGNED_JOB_PREFIX = "assigned-job:";

		/**
		 * Prefix for the job that was completly processed and again assigned to
		 * a worker.
		 */
		private static final String PREV_ASSIGNED_JOB_PREFIX = "prev-assigned-job:";

		/** Prefix for the job that was completly processed by a worker. */
		private static final String RETURNED_JOB_PREFIX = "returned-job:";

		/** Assign a job to a worker. */
		public void assignJob(String workerID, JobDescriptor job) throws StorageException {
			// Overwrites any earlier assignment, so there is at most one assigned job per worker.
			store.putWithString(ASSIGNED_JOB_PREFIX + workerID, StorageUtils.serialize(job));
		}

		/**
		 * Returns the job that was completely processed by the worker.
		 * <em>Does not remove the job from the store.</em>
		 */
		public void returnJob(String workerID, JobDescriptor job) throws StorageException {
			// The returned entry stays in place and is matched against the assigned job in
			// removeCompletedJobs.
			store.putWithString(RETURNED_JOB_PREFIX + workerID, StorageUtils.serialize(job));
		}

		/** Returns the assigned job. */
		public JobDescriptor getAssignedJob(String workerID) throws StorageException {
			return StorageUtils.deserialize(store.getWithString(ASSIGNED_JOB_PREFIX + workerID));
		}

		/** Returns the previously assigned job. */
		public JobDescriptor getPreviousJob(String workerID) throws StorageException {
			return StorageUtils.deserialize(store.getWithString(PREV_ASSIGNED_JOB_PREFIX + workerID));
		}

		/**
		 * Removes all assigned jobs of the workers that have completed jobs.
		 * Returns the completed jobs associated with the given IDs
		 */
		public List<JobDescriptor> removeCompletedJobs(List<String> workerIds) throws StorageException {

			// Keys alternate between assigned and returned per worker, so worker i's values sit at
			// 2*i and 2*i+1. For example, [a, b] gives assigned-a, returned-a, assigned-b,
			// returned-b.
			List<String> keys = new ArrayList<>();
			for (String workerId : workerIds) {
				keys.add(ASSIGNED_JOB_PREFIX + workerId);
				keys.add(RETURNED_JOB_PREFIX + workerId);
			}

			List<JobDescriptor> jobs = CollectionUtils.mapWithException(store.getWithStrings(keys),
					value -> StorageUtils.<JobDescriptor> deserialize(value));

			List<JobDescriptor> result = new ArrayList<>();

			List<String> jobsToDelete = new ArrayList<>();
			PairList<String, byte[]> jobsToCopy = new PairList<>();

			for (int i = 0; i < workerIds.size(); i++) {
				JobDescriptor assignedJob = jobs.get(2 * i);
				JobDescriptor returnedJob = jobs.get(2 * i + 1);

				// A job counts as completed only if the returned job has the assigned job's
				// sequence number and a complete state. A return left over from an earlier
				// assignment does not match.
				if (assignedJob != null && returnedJob != null
						&& assignedJob.getSequenceNumber() == returnedJob.getSequenceNumber()
						&& returnedJob.getState().isComplete()) {
					jobsToDelete.add(ASSIGNED_JOB_PREFIX + workerIds.get(i));
					// The assigned job moves to the prev-assigned key, so getPreviousJob still
					// finds it after the assignment is removed.
					jobsToCopy.add(PREV_ASSIGNED_JOB_PREFIX + workerIds.get(i), StorageUtils.serialize(assignedJob));
					result.add(returnedJob);
				} else {
					// A null entry keeps the result aligned with workerIds.
					result.add(null);
				}
			}

			// The store is written only if at least one job completed. Returned-job entries are
			// never removed here.
			if (!jobsToDelete.isEmpty()) {
				store.removeWithStrings(jobsToDelete);
				store.putWithStrings(jobsToCopy);
			}

			return result;
		}

		/** Deletes all assigned jobs. */
		public void deleteAllEntries() throws StorageException {
			store.removeByPrefix(StringUtils.stringToBytes(ASSIGNED_JOB_PREFIX));
			store.removeByPrefix(StringUtils.stringToBytes(PREV_ASSIGNED_JOB_PREFIX));
			store.removeByPrefix(StringUtils.stringToBytes(RETURNED_JOB_PREFIX));
		}

		/** Deletes the given entries from the store. */
		public void deleteEntries(String workerId) throws StorageException {
			store.removeWithStrings(
					Arrays.asList(ASSIGNED_JOB_PREFIX + workerId, PREV_ASSIGNED_JOB_PREFIX + workerId,
							RETURNED_JOB_PREFIX + workerId));
		}

	}

	/**
	 * Returns a new helper class for managing and accessing information about
	 * the status of the {@link Scheduler}.
	 */
	public SchedulerInformationAccess getSchedulerInformationAccess() {
		return new SchedulerInformationAccess();
	}

	/** Wrapper class for storing and retrieving the state of the scheduler. */
	public class SchedulerInformationAccess {

		/** Key to store serialized {@link SchedulerState}. */
		private static final String SCHEDULER_STATE_KEY = "scheduler.state";

		/**
		 * Prefix for serialized {@link ProjectSchedulerState}s. Concatenated
		 * with the project name.
		 */
		private static final String SCHEDULER_PROJECT_STATE_PREFIX = "project.state:";

		/** Key to store serialized {@link SchedulerStatusSummary}. */
		private static final String SCHEDULER_SUMMARY_KEY = "scheduler.summary";

		/**
		 * Stores the scheduler state and the states of its dirty projects, and
		 * removes the states of the removed projects.
		 */
		public void persistState(SchedulerState state, List<String> removedProjects) throws StorageException {

			PairList<String, byte[]> keysValues = new PairList<>();

			keysValues.add(SCHEDULER_STATE_KEY, StorageUtils.serialize(state));

			// Removed projects are skipped even when dirty, so their state is not written back
			// after being deleted.
			for (String project : CollectionUtils.differenceSet(
					state.getDirtyProjects(), removedProjects)) {

				ProjectSchedulerState projectState = state.getOrCreateProjectState(project, null);
				// Projects for which no state is obtained are not persisted.
				if (projectState != null) {
					keysValues.add(SCHEDULER_PROJECT_STATE_PREFIX + project,
							StorageUtils.serialize(projectState));
				}
			}

			// Only project-state keys are removed here. The global scheduler state is always
			// rewritten below.
			if (!removedProjects.isEmpty()) {
				store.removeWithStrings(CollectionUtils.map(
						removedProjects,
						removedProject -> SCHEDULER_PROJECT_STATE_PREFIX + removedProject));
			}

			store.putWithStrings(keysValues);
		}

		/** Retrieves the previously persisted scheduler state. */
		public SchedulerState retrieveState() throws StorageException {
			final SchedulerState state = StorageUtils.deserialize(store.getWithString(SCHEDULER_STATE_KEY));

			ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

				@Override
				protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
					ProjectSchedulerState projectSchedulerState = StorageUtils.deserialize(value);
					// Each project state is linked to the freshly loaded global state before being
					// adopted into it.
					projectSchedulerState.initGlobalState(state);
					state.adoptProjectState(projectSchedulerState);
				}
			};

			store.scan(SCHEDULER_PROJECT_STATE_PREFIX, callback);

			callback.throwCaughtException();

			return state;
		}

		/** Returns a summary of the scheduler state. */
		public SchedulerStatusSummary getStatusSummary() throws StorageException {
			return StorageUtils.deserialize(store.getWithString(SCHEDULER_SUMMARY_KEY));
		}

		/** Stores the status summary. */
		public void updateStatusSummary(SchedulerStatusSummary summary) throws StorageException {
			store.putWithString(SCHEDULER_SUMMARY_KEY, StorageUtils.serialize(summary));
		}

		/**
		 * Returns the up-to-date job queue by reconstructing from the currently
		 * persisted scheduler state.
		 */
		public List<JobDescriptor> retrieveJobQueue(ProjectIndex projectIndex) throws StorageException {
			// Rebuilds the queue from the stored state on every call, restricted to the projects
			// currently considered live.
			SchedulerState state = retrieveState();
			if (state == null) {
				// No state is stored while the scheduler assigns nothing (e.g. without a valid license).
				return new ArrayList<>();
			}
			return state.getJobQueue(Scheduler.determineLiveProjects(projectIndex));
		}

	}

	/**
	 * Returns a new helper class for managing and accessing the scheduling
	 * filter.
	 */
	public SchedulingFilterAccess getSchedulingFilterAccess() {
		return new SchedulingFilterAccess();
	}

	/** Wrapper class for storing and retrieving the scheduling filter. */
	public class SchedulingFilterAccess {

		/** Key to store serialized {@link ProjectSchedulingFilter}. */
		private static final String KEY = "scheduler.filter";

		/**
		 * Retrieves the persisted scheduling filter or a new one if none is
		 * stored.
		 */
		public ProjectSchedulingFilter get() throws StorageException {
			byte[] value = store.getWithString(KEY);
			if (value == null) {
				// The default filter is not stored until set is called.
				return new ProjectSchedulingFilter();
			}
			return StorageUtils.deserialize(value);
		}

		/** Stores the given scheduling filter. */
		public void set(ProjectSchedulingFilter filter) throws StorageException {
			store.putWithString(KEY, StorageUtils.serialize(filter));
		}

	}
}
