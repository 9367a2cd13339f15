package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ETaskResolution;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Allows to change the status and resolution of tasks.
 */
@ASolmeRioService(id = "task-status", scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Allows to change the status and resolution of a task")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET,
				returnValue = "List<ETaskStatus>",
				description = "Returns the possible status changes for the task specified by its id after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'.",
				description = "Changes the status of the task specified by its id after the slash. "
						+ "The new status is supplied via an instance of TaskStatusChangeInfo in the payload.") })
public class TaskStatusService extends TaskServiceBase {

	/** {@inheritDoc} */
	@Override
	protected HttpResult processQuery(HttpQuery query, Task task, TaskIndex taskIndex)
			throws StorageException, ServiceException {
		// Only GET and PUT are served; any other method is answered as not found rather than as a
		// bad request.
		switch (query.getMethod()) {
		case GET:
			return processGetQuery(query, task);
		case PUT:
			return processPutQuery(query, task, taskIndex);
		default:
			throw new ServiceNotFoundException("Unsupported method: " + query.getMethod());
		}
	}

	/** Checks the possible status changes for the given task and returns them web encoded. */
	private HttpResult processGetQuery(HttpQuery query, Task task)
			throws StorageException {
		// The set is copied into a list before serialization, so the order of the returned
		// statuses is not defined.
		return serializeObjectToHttp(new ArrayList<>(getPossibleStatuses(task)), query);
	}

	/**
	 * Changes the status and resolution of the given task to the values specified on the web request.
	 */
	private HttpResult processPutQuery(HttpQuery query, Task task, TaskIndex taskIndex)
			throws ServiceException, ServiceNotFoundException, StorageException {
		TaskStatusChangeInfo statusChangeInfo = parseObjectFromHttpWithNullCheck(query,
				TaskStatusChangeInfo.class);
		ETaskStatus newStatus = getStatus(statusChangeInfo);

		// The transition is checked against the same set the GET returns, so a client offering
		// only those choices never hits this error. Setting the current status again always
		// passes, since that status is in the set.
		if (getPossibleStatuses(task).contains(newStatus) == false) {
			throw new ServiceNotFoundException("Illegal status transition for task " + task.getId() + " from "
					+ task.getStatus() + " to " + newStatus);
		}

		// The resolution is parsed only after the transition check, so an illegal transition is
		// reported even when the resolution is also invalid.
		ETaskResolution newResolution = getResolution(statusChangeInfo);

		// Must run before the setters below, because it is handed the task while it still holds
		// the old status and resolution.
		TaskUtils.documentStatusChange(newStatus, newResolution, task, getServiceInfo());

		task.setStatus(newStatus);
		task.setResolution(newResolution);

		// The task is stored under its id as a decimal string; this overwrites the previous entry
		// with the same key.
		taskIndex.setValue(String.valueOf(task.getId()), task);
		return createSuccessResult();
	}

	/**
	 * Determines and returns the status to which the task should be set to according to the given {@link TaskStatusChangeInfo}
	 * . The method assumes that a status was supplied and returns its:
	 * <ul>
	 * <li>non-<code>null</code> {@link ETaskStatus} if status value was valid</li>
	 * <li>throws {@link ServiceNotFoundException} otherwise</li>
	 * </ul>
	 */
	private static ETaskStatus getStatus(TaskStatusChangeInfo statusChangeInfo) throws ServiceNotFoundException {
		// Matching ignores case, so "open" and "OPEN" both parse. A value that matches no
		// constant, including a missing property, is rejected below.
		ETaskStatus status = EnumUtils.valueOfIgnoreCase(ETaskStatus.class, statusChangeInfo.getStatus());
		if (status == null) {
			throw new ServiceNotFoundException("Invalid status: " + statusChangeInfo.getStatus());
		}
		return status;
	}

	/**
	 * Determines and returns the resolution to which the task should be set to according to the given
	 * {@link TaskStatusChangeInfo}. The method assumes that a resolution was supplied and returns its:
	 * <ul>
	 * <li>non-<code>null</code> {@link ETaskResolution} if resolution value was valid</li>
	 * <li>throws {@link ServiceNotFoundException} otherwise</li>
	 * </ul>
	 */
	private static ETaskResolution getResolution(TaskStatusChangeInfo statusChangeInfo)
			throws ServiceNotFoundException {
		// Parsed like the status: case is ignored, and an unknown or missing resolution is
		// rejected.
		ETaskResolution resolution = EnumUtils.valueOfIgnoreCase(ETaskResolution.class,
				statusChangeInfo.getResolution());
		if (resolution == null) {
			throw new ServiceNotFoundException("Invalid resolution: " + statusChangeInfo.getResolution());
		}
		return resolution;
	}

	/**
	 * Helper class to parse the status and resolution of the new task status.
	 */
	public static class TaskStatusChangeInfo {

		private static final String STATUS_PROPERTY = "status";
		private static final String RESOLUTION_PROPERTY = "resolution";

		/** The new task status. */
		@JsonProperty(STATUS_PROPERTY)
		private final String status;

		/** The new task resolution. */
		@JsonProperty(RESOLUTION_PROPERTY)
		private final String resolution;

		/** Constructor. */
		@JsonCreator
		public TaskStatusChangeInfo(@JsonProperty(STATUS_PROPERTY) String status,
				@JsonProperty(RESOLUTION_PROPERTY) String resolution) {
			this.status = status;
			this.resolution = resolution;
		}

		/** Returns the new task status as supplied. */
		public String getStatus() {
			return status;
		}

		/** Returns the new task resolution as supplied. */
		public String getResolution() {
			return resolution;
		}
	}

	/**
	 * Determines and returns all the possible statuses (target statuses that the task can be set to) for the given
	 * task. This method delegates depending on whether the requester may edit tasks or not:
	 * <ul>
	 * <li>if the requester may edit tasks, then the more detailed {@link #getPossibleStatusesForTQE(Task)} is
	 * used</li>
	 * <li>otherwise, {@link #getPossibleStatusesForDev(Task)} is used</li>
	 * </ul>
	 */
	private Set<ETaskStatus> getPossibleStatuses(Task task) throws StorageException {
		// The choice depends on the requester's permission, not on the task, so two users can be
		// offered different transitions for the same task.
		if (getPermissions().mayEditTasks()) {
			return getPossibleStatusesForTQE(task);
		} else {
			return getPossibleStatusesForDev(task);
		}
	}

	/**
	 * Routine for returning all the possible statuses for the given task in the context of a requester who is a
	 * developer. Hence, lesser amount of statuses are returned.
	 */
	private static Set<ETaskStatus> getPossibleStatusesForDev(Task task) throws AssertionError {
		Set<ETaskStatus> result = new HashSet<>();

		// Current status is always a valid transition
		result.add(task.getStatus());

		switch (task.getStatus()) {
		case OPEN:
			result.addAll(EnumSet.of(ETaskStatus.RESOLVED));
			break;
		case RESOLVED:
			result.addAll(EnumSet.of(ETaskStatus.OPEN));
			break;
		case DISCARDED:
			// fall-through
		case VERIFIED:
			// Adds nothing; from DISCARDED or VERIFIED a developer can only keep the current
			// status.
			result.addAll(EnumSet.noneOf(ETaskStatus.class));
			break;
		default:
			// Reached only for a status not listed above; a new ETaskStatus constant must be added
			// to both transition methods.
			CCSMAssert.fail("Unknown task status: " + task.getStatus());
			break;
		}

		return result;
	}

	/**
	 * Routine for returning all the possible statuses for the given task in the context of a requester with full
	 * TQE permission. Hence, complete set of statuses are returned.
	 */
	private static Set<ETaskStatus> getPossibleStatusesForTQE(Task task) throws AssertionError {
		Set<ETaskStatus> result = new HashSet<>();

		// Current status is always a valid transition
		result.add(task.getStatus());

		switch (task.getStatus()) {
		case OPEN:
			// Example: for an OPEN task the result is OPEN, RESOLVED and DISCARDED, while a
			// developer gets only OPEN and RESOLVED.
			result.addAll(EnumSet.of(ETaskStatus.RESOLVED, ETaskStatus.DISCARDED));
			break;
		case RESOLVED:
			result.addAll(EnumSet.of(ETaskStatus.VERIFIED, ETaskStatus.DISCARDED, ETaskStatus.OPEN));
			break;
		case DISCARDED:
			// fall-through
		case VERIFIED:
			// Reopening is the only way out of DISCARDED or VERIFIED, and only this permission
			// level offers it.
			result.addAll(EnumSet.of(ETaskStatus.OPEN));
			break;
		default:
			CCSMAssert.fail("Unknown task status: " + task.getStatus());
			break;
		}

		return result;
	}
}
