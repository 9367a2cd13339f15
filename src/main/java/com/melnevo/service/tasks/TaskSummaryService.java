package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;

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

/** Provides information on how many tasks are open, resolved, closed, etc. */
@ASolmeRioService(id = "task-summary", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for retrieving the number of tasks in each state.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<ETaskStatus, Integer>", description = "Returns the number of tasks in each state.")
@ASolmeRioServiceParameterDocs({
	@ASolmeRioServiceParameterDoc(name = TaskSummaryService.BASELINE_PARAMETER, methods = EHttpMethod.GET, description = "The baseline from which tasks "
			+ "that don't have a task status of open are counted. If omitted all tasks are counted. The format is a "
			+ "timestamp giving the time (in milliseconds since 1970)."),
	@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time "
			+ "(in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by "
			+ "the name of the branch, followed by a colon.") })
public class TaskSummaryService extends TaskServiceFilterBase {

	/**
	 * The baseline timestamp. The numbers of created tasks after the timestamp are
	 * counted, not the total number of tasks.
	 */
	protected static final String BASELINE_PARAMETER = "baseline";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, BadRequestException {

		// A default of 1 counts nearly all non-open tasks from the start of the epoch when no
		// baseline is given.
		long baselineTimestamp = query.getLongParameter(BASELINE_PARAMETER, 1L);

		HistoryAccessOption historyOption = determineHistoryOption(query);
		long timestamp = historyOption.getTimestamp();

		// When reading the head, tasks are counted regardless of their creation time.
		if (historyOption.isReadHead()) {
			// Long.MAX_VALUE removes the upper bound on creation time, so every task created after
			// the baseline counts.
			timestamp = Long.MAX_VALUE;
		}

		// Equal baseline and timestamp are allowed and count only non-open tasks created at
		// exactly that millisecond.
		if (baselineTimestamp > timestamp) {
			throw new BadRequestException("Timestamp must be greater than baseline timestamp.");
		}

		return serializeObjectToHttp(createTaskSummary(baselineTimestamp, timestamp, query), query);

	}

	/**
	 * Creates a map that represents the task summary for a specified point in time
	 * and timestamp.
	 *
	 * @param baselineTimestamp
	 *            Non-open tasks created before this timestamp are not counted.
	 * @param maxCreatedTimestamp
	 *            Non-open tasks created after this timestamp are not counted.
	 * @param query
	 *            The parameters of the Task Summary request.
	 * @throws StorageException
	 *             If an error occurs when opening the {@link TaskIndex}.
	 */
	private Map<ETaskStatus, Integer> createTaskSummary(long baselineTimestamp, long maxCreatedTimestamp,
			HttpQuery query) throws StorageException {
		// Each status is preset to 0 so the result lists every status, even those with no tasks,
		// and the increment below never sees a null.
		Map<ETaskStatus, Integer> result = new HashMap<>();
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);

		for (ETaskStatus status : ETaskStatus.values()) {
			result.put(status, 0);
		}

		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();
		// The status filter is left out on purpose, since the summary must count every status.
		tasks = applyNonStatusFilters(tasks, query);

		for (Task task : tasks) {
			ETaskStatus status = task.getStatus();
			// We always consider OPEN tasks
			if (status == ETaskStatus.OPEN || wasCreatedBetween(task, baselineTimestamp, maxCreatedTimestamp)) {
				result.put(status, 1 + result.get(status));
			}
		}

		return result;
	}

	/** Checks whether the task was created in between the given timestamps. */
	private static boolean wasCreatedBetween(Task task, long startTimestamp, long endTimestamp) {
		long createdTimestamp = task.getCreated();
		// Both bounds are inclusive: with baseline 100 and end 200, tasks created at 100 and at
		// 200 both count.
		return startTimestamp <= createdTimestamp && createdTimestamp <= endTimestamp;
	}
}
