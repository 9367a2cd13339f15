package org.solmerio.engine.service.index;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.run.WorkerStatus;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that lists the status of different aspects of the index
 * infrastructure.
 */
@ASolmeRioService(id = "execution-status/", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service that lists the status of different aspects of the index infrastructure.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "depends on main parameter", description = "The parameter given after the slash must be one of 'workers' (returns List<WorkerStatus> with worker status info), 'scheduler' (returns SchedulerStatusSummary), or 'queue' (returns List<JobDescriptor> with jobs currently in queue).")
public class ExecutionStatusService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// The permission check runs before any index is opened, so a caller without the right to
		// view system status gets neither data nor index access.
		getPermissions().checkViewSystemStatus();
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);

		// A missing target becomes the empty string, which matches no case and ends in the
		// not-found error instead of a NullPointerException from switching on null.
		String target = StringUtils.emptyIfNull(query.getTarget());
		switch (target) {
		case "workers":
			return serializeObjectToHttp(getWorkerStatus(workerIndex), query);
		case "scheduler":
			return serializeObjectToHttp(workerIndex.getSchedulerInformationAccess().getStatusSummary(), query);
		case "queue":
			// Only the queue target also opens the project index; the other targets need just the
			// worker index.
			return serializeObjectToHttp(workerIndex.getSchedulerInformationAccess()
					.retrieveJobQueue(openGlobalIndex(ProjectIndex.class, null)), query);
		default:
			throw new ServiceNotFoundException("No result for target " + target + " known.");
		}
	}

	/** Get status objects for all workers grouped by the process ID that the worker was run in. */
	private static List<WorkerGroupStatus> getWorkerStatus(WorkerIndex workerIndex) throws StorageException {
		Map<String, WorkerGroupStatus> groupsByProcessId = new HashMap<>();
		// computeIfAbsent creates a group the first time a process ID is seen, so every group
		// holds at least one worker.
		for (WorkerStatus workerStatus : workerIndex.getWorkerStatusAccess().listWorkers().extractSecondList()) {
			groupsByProcessId.computeIfAbsent(workerStatus.getProcessId(), WorkerGroupStatus::new).workers
					.add(workerStatus);
		}
		// Sorting and utilization depend on the full member list, so they run only after all
		// workers are added.
		for (WorkerGroupStatus cluster : groupsByProcessId.values()) {
			cluster.complete();
		}
		// Groups are ordered by process ID so the listing does not depend on HashMap iteration
		// order.
		return CollectionUtils.sort(groupsByProcessId.values(),
				Comparator.comparing(WorkerGroupStatus::getProcessId));
	}

	/**
	 * Groups status objects for workers that were run in the same process, i.e. had the same process ID.
	 */
	private static class WorkerGroupStatus {

		/** The ID of the process that workers ran in. */
		@JsonProperty("processId")
		private final String processId;
		/** The workers. */
		@JsonProperty("workers")
		private final List<WorkerStatus> workers = new ArrayList<>();
		/**
		 * A value between 0 and 1 indicating how much the workers have been running jobs
		 * in the past and are waiting to get the next job.
		 */
		@JsonProperty("utilization")
		private double utilization;

		/** Create instance for worker in given process. */
		public WorkerGroupStatus(String processId) {
			this.processId = processId;
		}

		/** Return the ID of the process the workers were executed on. */
		public String getProcessId() {
			return processId;
		}

		/** Complete creation of instance by sorting the workers and computing the utilization. */
		public void complete() {
			Collections.sort(workers, Comparator.comparing(WorkerStatus::getWorkerId));

			long sumBusy = 0;
			long sumWaiting = 0;
			for (WorkerStatus worker : workers) {
				// The runtime calculation runs before the busy and waiting times are read for the
				// sums; keep this order.
				worker.calculateJobRuntime();
				sumBusy += worker.getBusyTimeMillis();
				sumWaiting += worker.getWaitingTimeMillis();
			}

			// The floor of 1.0 avoids division by zero when both sums are 0, giving 0, and forces
			// floating-point division of the long sums. For example, 300 ms busy and 100 ms
			// waiting gives 300 / 400 = 0.75.
			utilization = sumBusy / Math.max(1.0, sumBusy + sumWaiting);
		}
	}
}
