/*
 * Reports the state of the worker infrastructure, chosen by the path segment after the service id:
 * worker groups, the scheduler summary, or the job queue. All three read from the global worker
 * index after a system-status permission check. For workers, status caches are grouped by process
 * id into WorkerGroupStatus objects. Each group is completed (workers sorted, utilization
 * computed), and the groups are returned sorted by process id.
 */
package org.solmerio.engine.service.index;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.run.WorkerStatus;
import org.solmerio.engine.index.run.WorkerStatusCache;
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
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that lists the status of different aspects of the index
 * infrastructure.
 */
@ASolmeRioService(id = "execution-status/", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service that lists the status of different aspects of the index infrastructure.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "depends on main parameter", description =
		"The parameter given after the slash must be one of 'workers' (returns List<WorkerStatus> with worker status "
				+ "info), 'scheduler' (returns SchedulerStatusSummary), or 'queue' (returns List<JobDescriptor> with jobs "
				+ "currently in queue).")
public class ExecutionStatusService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkViewSystemStatus();

		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);

		// A missing target becomes the empty string. It matches no case and falls through to the
		// not-found error, instead of a null string making the switch throw.
		String target = StringUtils.emptyIfNull(query.getTarget());
		switch (target) {
		case "workers":
			return serializeObjectToHttp(getWorkerStatus(workerIndex), query);
		case "scheduler":
			return serializeObjectToHttp(workerIndex.getSchedulerInformationAccess().getStatusSummary(), query);
		case "queue":
			return serializeObjectToHttp(workerIndex.getSchedulerInformationAccess()
					.retrieveJobQueue(openGlobalIndex(ProjectIndex.class, null)), query);
		default:
			throw new ServiceNotFoundException("No result for target " + target + " known.");
		}
	}

	/** Return the status for all active workers. */
	private static List<WorkerGroupStatus> getWorkerStatus(WorkerIndex workerIndex) throws StorageException {
		Map<String, WorkerGroupStatus> groupsByProcessId = new HashMap<>();
		for (WorkerStatusCache workerStatus : workerIndex.getWorkerStatusAccess().listWorkersCache()
				.extractSecondList()) {
			// computeIfAbsent creates the group for the first worker of a process, passing the
			// process id to the constructor; later workers of that process join it.
			groupsByProcessId.computeIfAbsent(workerStatus.getProcessId(), WorkerGroupStatus::new).workers
					.add(workerStatus);
		}

		// complete must run after all workers are added, because it sorts them and sums their
		// times.
		for (WorkerGroupStatus cluster : groupsByProcessId.values()) {
			cluster.complete();
		}

		// HashMap order is arbitrary, so sorting by process id gives a predictable output order.
		return CollectionUtils.sort(groupsByProcessId.values(), Comparator.comparing(WorkerGroupStatus::getProcessId));
	}

	/**
	 * Information on a group of workers
	 */
	@ExportToJavaScript
	private static class WorkerGroupStatus {

		/** The ID of the process */
		@JsonProperty("processId")
		private final String processId;

		/** The status of all workers belonging to this process */
		@JsonProperty("workers")
		private final List<WorkerStatusCache> workers = new ArrayList<>();

		/** The overall utilization of the cluster */
		@JsonProperty("utilization")
		private double utilization;

		/**
		 * Constructor.
		 */
		public WorkerGroupStatus(String processId) {
			this.processId = processId;
		}

		/**
		 * Return the {@link #processId}.
		 */
		public String getProcessId() {
			return processId;
		}

		/** Completes the initialization of the group. */
		public void complete() {
			// Workers are sorted by worker id. Each then has its job and runtime refreshed before
			// its busy and waiting times are added.
			workers.sort(Comparator.comparing(WorkerStatus::getWorkerId));
			long sumBusy = 0;
			long sumWaiting = 0;
			for (WorkerStatusCache worker : workers) {
				worker.updateJobAndRuntimeForUi();
				sumBusy += worker.getBusyTimeMillis();
				sumWaiting += worker.getWaitingTimeMillis();
			}

			// Share of busy time in the group's total; the double divisor keeps the fraction. For
			// 300 ms busy and 100 ms waiting it is 300 / 400 = 0.75. When both sums are 0, the
			// floor of 1.0 gives 0 instead of a division by zero.
			utilization = sumBusy / Math.max(1.0, sumBusy + sumWaiting);
		}

	}
}
