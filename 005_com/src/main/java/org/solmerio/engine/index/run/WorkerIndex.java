package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index holding all data concerning workers. These are documents bound to the
 * lifetime of the server, thus the global index.
 */
@Index(name = WorkerIndex.INDEX_NAME)
public class WorkerIndex extends IndexBase implements IGlobalIndex {

	/** Name of the index */
	public static final String INDEX_NAME = "worker";

	/**
	 * Constructor
	 */
	public WorkerIndex(IStore store) {
		super(store);
	}

	/** Returns the worker status access */
	public WorkerStatusAccess getWorkerStatusAccess() {
		return new WorkerStatusAccess();
	}

	/** Access for stored worker status data: id -> WorkerStatus(object) */
	public class WorkerStatusAccess {

		/** Prefix applied to key space for worker status documents */
		private static final String WORKER_PREFIX = "worker:";

		/**
		 * List all interact worker. This operation will be slow since it will lead
		 * to the deserialization of all worker instance.
		 */
		public PairList<String, WorkerStatus> listWorkers() throws StorageException {
			final PairList<String, WorkerStatus> result = new PairList<>();

			ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
				@Override
				protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
					// Keys are returned without the "worker:" prefix, so the pair's first element
					// is the bare worker id. For example, key "worker:w1" yields "w1".
					result.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), WORKER_PREFIX),
							(WorkerStatus) StorageUtils.deserialize(value));
				}
			};
			// Only keys starting with "worker:" are visited, so the job and scheduler keys sharing
			// this store are not included.
			store.scan(WORKER_PREFIX, callback);

			callback.throwCaughtException();
			return result;
		}

		/**
		 * This method returns a few worker instances that match the provided ids.
		 * The deserialization cost will still be incurred, but this method pays
		 * off if you have access to the worker IDs.
		 */
		public List<WorkerStatus> getWorkerStatus(List<String> workerIds) throws StorageException {
			// Results follow the order of workerIds, one value per id.
			List<String> keys = CollectionUtils.map(workerIds, id -> WORKER_PREFIX + id);

			return CollectionUtils.mapWithException(store.getWithStrings(keys),
					(byte[] value) -> (WorkerStatus) StorageUtils.deserialize(value));
		}

		/** Persist the status of a single worker */
		public void publishStatus(WorkerStatus status) throws StorageException {
			publishStatus(Collections.singletonList(status));
		}

		/**
		 * Persist the status of multiple workers, i.e. multiple WorkerStatus
		 * instances with new entries are added to the store.
		 */
		public void publishStatus(List<WorkerStatus> statusList) throws StorageException {
			PairList<String, byte[]> keysValues = new PairList<>();
			for (WorkerStatus status : statusList) {
				// The key is derived from the worker id, so publishing a status for an existing
				// worker replaces its stored entry.
				keysValues.add(WORKER_PREFIX + status.getWorkerId(), StorageUtils.serialize(status));
			}
			store.putWithStrings(keysValues);
		}

		/** Remove all entries in the index matching the worker prefix */
		public void deleteAllEntries() throws StorageException {
			// Only worker status keys are removed; job assignment and scheduler keys stay.
			store.removeByPrefix(StringUtils.stringToBytes(WORKER_PREFIX));
		}

		/**
		 * Delete an entry with the provided worker name. If the entry is not
		 * present, no change is made.
		 */
		public void deleteEntry(String workerId) throws StorageException {
			store.removeWithString(WORKER_PREFIX + workerId);
		}
	}

	/** Return the access for the assigned/returned jobs of workers */
	public JobAssignmentAccess getJobAssignmentAccess() {
		return new JobAssignmentAccess();
	}

	/**
	 * Access class for retrieving information about assigned and returned jobs
	 */
	public class JobAssignmentAccess {

		/** Prefix for stored Job Descriptors */
		private static final String ASSIGNED_JOB_PREFIX = "assigned-job:";

		/** Prefix for stored previous Assigned Job Descriptors */
		private static final String PREV_ASSIGNED_JOB_PREFIX = "prev-assigned-job:";

		/** Prefix for stored Job Descriptors */
		private static final String RETURNED_JOB_PREFIX = "returned-job:";

		/** Update the assigned job for the given worker ID */
		public void assignJob(String workerID, JobDescriptor job) throws StorageException {
			// Each worker holds at most one assigned job; a new assignment overwrites the prior
			// one without moving it to the previous-job key.
			store.putWithString(ASSIGNED_JOB_PREFIX + workerID, StorageUtils.serialize(job));
		}

		/** Update the returned job for the given worker ID */
		public void returnJob(String workerID, JobDescriptor job) throws StorageException {
			store.putWithString(RETURNED_JOB_PREFIX + workerID, StorageUtils.serialize(job));
		}

		/**
		 * Retrieve the assigned job for a given worker. This is usually the job
		 * currently in progress. A null value indicates an uninitialized state
		 * where the worker has not yet been done working
		 */
		public JobDescriptor getAssignedJob(String workerID) throws StorageException {
			return (JobDescriptor) StorageUtils.deserialize(store.getWithString(ASSIGNED_JOB_PREFIX + workerID));
		}

		/**
		 * Retrieve the job assigned to the worker prior to the last assigned job.
		 */
		public JobDescriptor getPreviousJob(String workerID) throws StorageException {
			return (JobDescriptor) StorageUtils.deserialize(store.getWithString(PREV_ASSIGNED_JOB_PREFIX + workerID));
		}

		/**
		 * Remove the assigned jobs for the provided workers. This will only remove
		 * the last assigned job if a returned job for the given worker is present,
		 * with the same sequence number and in a completed state. Removed assigned
		 * jobs are kept as previous jobs.
		 * 
		 * @return List of the returned jobs for each worker (null if the assigned
		 *         job was not removed because no complete job had been returned)
		 */
		@SuppressWarnings("unchecked")
		public List<JobDescriptor> removeCompletedJobs(List<String> workerIds) throws StorageException {
			// Both keys are added for every worker, so duplicate worker ids produce duplicate keys
			// and duplicate result entries.
			List<String> keys = new ArrayList<>();
			for (String workerId : workerIds) {
				keys.add(ASSIGNED_JOB_PREFIX + workerId);
				keys.add(RETURNED_JOB_PREFIX + workerId);
			}

			// fetch previously assigned and returned job to do preliminary checks
			List<JobDescriptor> jobs = CollectionUtils.mapWithException(store.getWithStrings(keys),
					value -> (JobDescriptor) StorageUtils.deserialize(value));

			// The result list always has exactly one entry per input worker id, in input order.
			List<JobDescriptor> result = new ArrayList<>();
			List<String> jobsToDelete = new ArrayList<>();
			PairList<String, byte[]> jobsToCopy = new PairList<>();
			for (int i = 0; i < workerIds.size(); i++) {
				// Values come back in key order, two per worker: index 2*i is the assigned job and
				// 2*i+1 the returned job. For worker ids ["a","b"], keys are assigned-job:a,
				// returned-job:a, assigned-job:b, returned-job:b. Reordering the key loop above
				// breaks this pairing.
				JobDescriptor assignedJob = jobs.get(2 * i);
				JobDescriptor returnedJob = jobs.get(2 * i + 1);

				if (assignedJob == null || returnedJob == null) {
					result.add(null);
				} else {
					long assignedNumber = assignedJob.getSequenceNumber();
					long returnedNumber = returnedJob.getSequenceNumber();

					// A returned job only completes the assignment when its sequence number
					// matches and its state is complete. A stale return from an earlier assignment
					// leaves the assigned job in place and yields null.
					if (assignedNumber != returnedNumber || !returnedJob.getState().isComplete()) {
						result.add(null);
					} else {
						jobsToDelete.add(ASSIGNED_JOB_PREFIX + workerIds.get(i));
						// The assigned job is re-serialized under the previous-job key, so
						// getPreviousJob sees it after removal. Any earlier previous job for the
						// worker is overwritten.
						jobsToCopy.add(PREV_ASSIGNED_JOB_PREFIX + workerIds.get(i), StorageUtils.serialize(assignedJob));
						result.add(returnedJob);
					}
				}
			}

			// Store writes happen only when at least one worker completed. The removal runs before
			// the copy, and the two calls are separate. If the put fails, the assigned job is gone
			// without a previous-job copy.
			if (!jobsToDelete.isEmpty()) {
				store.removeWithStrings(jobsToDelete);
				store.putWithStrings(jobsToCopy);
			}
			return result;
		}

		/**
		 * Remove all entries with the configured prefixes. Will have no effect if
		 * no entries are present.
		 */
		public void deleteAllEntries() throws StorageException {
			// The three prefixes are removed one at a time, so a failure partway leaves the
			// remaining prefixes in place.
			store.removeByPrefix(StringUtils.stringToBytes(ASSIGNED_JOB_PREFIX));
			store.removeByPrefix(StringUtils.stringToBytes(PREV_ASSIGNED_JOB_PREFIX));
			store.removeByPrefix(StringUtils.stringToBytes(RETURNED_JOB_PREFIX));
		}

		/**
		 * Delete all entries for the given worker. If no entries are present for
		 * the given key, no change is made.
		 */
		public void deleteEntries(String workerId) throws StorageException {
			store.removeWithStrings(Arrays.asList(ASSIGNED_JOB_PREFIX + workerId, PREV_ASSIGNED_JOB_PREFIX + workerId,
					RETURNED_JOB_PREFIX + workerId));
		}
	}

	/** Return the access for the scheduling information object */
	public SchedulerInformationAccess getSchedulerInformationAccess() {
		return new SchedulerInformationAccess();
	}

	/**
	 * Provides access to the {@link SchedulerState} object.
	 */
	public class SchedulerInformationAccess {

		/** Key for the state object in the store */
		private static final String SCHEDULER_STATE_KEY = "scheduler.state";

		/** Key for all project state objects in the store */
		private static final String SCHEDULER_PROJECT_STATE_PREFIX = "project.state:";

		/** Key for updated status summary */
		private static final String SCHEDULER_SUMMARY_KEY = "scheduler.summary";

		/**
		 * Persist the scheduler state to the store
		 * 
		 * @param state
		 *            Scheduler state to persist
		 * @param removedProjects
		 *            Names of projects removed from the state
		 */
		public void persistState(SchedulerState state, List<String> removedProjects) throws StorageException {
			PairList<String, byte[]> keysValues = new PairList<>();
			// The global state and each project state are stored under separate keys.
			// retrieveState joins them again.
			keysValues.add(SCHEDULER_STATE_KEY, StorageUtils.serialize(state));

			// Removed projects are excluded before writing project states. This keeps a dirty
			// project that was also removed from being written back after its key is deleted
			// below.
			for (String dirtyProject : CollectionUtils.differenceSet(state.getDirtyProjects(), removedProjects)) {
				// A null second argument is passed, and a null result is tolerated by skipping
				// that project.
				ProjectSchedulerState projectState = state.getOrCreateProjectState(dirtyProject, null);
				if (projectState != null) {
					keysValues.add(SCHEDULER_PROJECT_STATE_PREFIX + dirtyProject, StorageUtils.serialize(projectState));
				}
			}

			// Project-state deletions run before the state put. An empty removal list skips the
			// store call.
			if (!removedProjects.isEmpty()) {
				store.removeWithStrings(CollectionUtils.map(removedProjects,
						(removedProject) -> SCHEDULER_PROJECT_STATE_PREFIX + removedProject));
			}
			store.putWithStrings(keysValues);
		}

		/** Retrieve the persisted scheduler state */
		public SchedulerState retrieveState() throws StorageException {
			// If no state was ever persisted, state is null here. The scan callback would then
			// fail on the first project entry.
			SchedulerState state = (SchedulerState) StorageUtils
					.deserialize(store.getWithString(SCHEDULER_STATE_KEY));

			ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
				@Override
				protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
					ProjectSchedulerState projectSchedulerState = (ProjectSchedulerState) StorageUtils
							.deserialize(value);
					// Each project state is linked to the global state before being adopted into
					// it.
					projectSchedulerState.initGlobalState(state);

					state.adoptProjectState(projectSchedulerState);
				}
			};

			store.scan(SCHEDULER_PROJECT_STATE_PREFIX, callback);
			// Exceptions raised inside the scan callback are collected and rethrown only here,
			// after the scan ends. The same pattern is used in listWorkers.
			callback.throwCaughtException();

			return state;
		}

		/** Return the status summary for scheduler information */
		public SchedulerStatusSummary getStatusSummary() throws StorageException {
			return (SchedulerStatusSummary) StorageUtils.deserialize(store.getWithString(SCHEDULER_SUMMARY_KEY));
		}

		/**
		 * Update the status summary for this Scheduler state. This will persist
		 * the object as is.
		 */
		public void updateStatusSummary(SchedulerStatusSummary summary) throws StorageException {
			store.putWithString(SCHEDULER_SUMMARY_KEY, StorageUtils.serialize(summary));
		}

		/**
		 * Retrieve the unfiltered job queue from the scheduler state managed in
		 * the store without making a new global job queue
		 * 
		 * @param projectIndex
		 *            index to access configured projects
		 */
		public List<JobDescriptor> retrieveJobQueue(ProjectIndex projectIndex) throws StorageException {
			// The scheduler state is read fresh from the store on every call.
			return retrieveState().getJobQueue(Scheduler.determineLiveProjects(projectIndex));
		}
	}

	/** Return the access for the configured scheduling filter */
	public SchedulingFilterAccess getSchedulingFilterAccess() {
		return new SchedulingFilterAccess();
	}

	/** Provides access to the Scheduling Filter instance stored in the index */
	public class SchedulingFilterAccess {

		/** Key for filter object in store */
		private static final String KEY = "scheduler.filter";

		/**
		 * Retrieve the filter. This will return a new instance of the filter
		 * without active rules by default. This can be used as a template.
		 */
		public ProjectSchedulingFilter get() throws StorageException {
			byte[] value = store.getWithString(KEY);

			// With no stored filter, a new default instance is returned without being persisted.
			if (value == null) {
				return new ProjectSchedulingFilter();
			}

			return (ProjectSchedulingFilter) StorageUtils.deserialize(value);
		}

		/**
		 * Persist the provided filter to the store. This operation will overwrite
		 * any other filter that was stored.
		 */
		public void set(ProjectSchedulingFilter filter) throws StorageException {
			store.putWithString(KEY, StorageUtils.serialize(filter));
		}
	}
}
