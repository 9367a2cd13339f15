package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskServiceFilterBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Service for retrieving the number of tasks in each state.
 */
@ASolmeRioService(id = "task-summary", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Service for retrieving the number of tasks in each state.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<ETaskStatus, Integer>", description = "Returns the number of tasks in each state.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = TaskSummaryService.BASELINE_PARAMETER, methods = {
				EHttpMethod.GET }, description = "The baseline from which tasks that don't have a task status of open are counted. If omitted all tasks are counted. "
						+ "The format is a timestamp giving the time (in milliseconds since 1970)."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
				+ "This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class TaskSummaryService extends TaskServiceFilterBase {

	/** Name of the baseline parameter. */
	protected static final String BASELINE_PARAMETER = "baseline";

	/** Returns the number of tasks in each state. */
	public HttpResult process(HttpQuery query) throws StorageException, BadRequestException {

		// Defaults to 1 ms, which in effect counts every task created after the epoch when no
		// baseline is given.
		long baselineTimestamp = query.getLongParameter(BASELINE_PARAMETER,
				1);

		HistoryAccessOption historyOption = determineHistoryOption(query);
		long timestamp = historyOption.getTimestamp();
		// Reading head has no upper bound, so Long.MAX_VALUE admits every creation time in the
		// range check below.
		if (historyOption.isReadHead()) {
			// When not specifying a timestamp, all tasks exist at this timestamp, even those
			// created later, so we must also use them in the statistics below.
			timestamp = Long.MAX_VALUE;
		}

		// Equal values pass and give a range of exactly one millisecond.
		if (baselineTimestamp > timestamp) {
			throw new BadRequestException("Timestamp must be greater than baseline timestamp.");
		}

		return serializeObjectToHttp(createTaskSummary(baselineTimestamp, timestamp, query), query);
	}

	/**
	 * Counts tasks by state. Tasks that are not open are only counted if they were created within the given time
	 * range.
	 *
	 * @throws StorageException if reading the tasks fails.
	 */
	private Map<ETaskStatus, Integer> createTaskSummary(long baselineTimestamp, long maxCreatedTimestamp, HttpQuery query)
			throws StorageException {
		Map<ETaskStatus, Integer> result = new HashMap<>();

		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);

		// Every status is pre-filled with 0, so statuses with no tasks still appear in the result,
		// and the increment below never reads a missing key.
		for (ETaskStatus status : ETaskStatus.values()) {
			result.put(status, 0);
		}

		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();
		// Filters other than status still apply; the status is never used as a filter, because
		// this method counts per status.
		tasks = applyNonStatusFilters(tasks, query);
		for (Task task : tasks) {
			ETaskStatus status = task.getStatus();
			// Open tasks are always counted whatever their creation time; only the other statuses
			// are limited to the range.
			if (status != ETaskStatus.OPEN && !wasCreatedBetween(task, baselineTimestamp, maxCreatedTimestamp)) {
				continue;
			}
			// Example: two resolved tasks inside the range and one before the baseline give
			// RESOLVED = 2.
			result.put(status, 1 + result.get(status));
		}

		return result;
	}

	/**
	 * Returns true if task was created between the given timestamps (both inclusive).
	 */
	private static boolean wasCreatedBetween(Task task, long startTimestamp, long endTimestamp) {
		long createdTimestamp = task.getCreated();

		// Both bounds are inclusive, so a task created exactly at the baseline is counted.
		return startTimestamp <= createdTimestamp && createdTimestamp <= endTimestamp;
	}
}
