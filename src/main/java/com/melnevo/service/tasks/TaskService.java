package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskNotificationUtils;
import com.melnevo.index.task.TaskUtils;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang3.ObjectUtils;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ETaskResolution;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.FindingIdWithBranch;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Provides access to saved {@link org.solmerio.engine.service.shared.data.Task}s. A valid project must be given.
 */
@Path("api/projects/{project}/tasks")
public class TaskService extends TaskServiceFilterApiBase {

	/** For PUT request, used to determine whether the findings of the existing task are kept. */
	protected static final String KEEP_FINDINGS_PARAMETER = "keep-findings";

	/** Guards the assignment of IDs to new tasks and their storage. */
	private static final Object TASK_CREATION_LOCK = new Object();

	/** Returns the task with the given ID together with its detailed findings. */
	@GET
	@Path("/{id}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get task", description = "Returns the respective task with detailed findings.", tags = "Tasks")
	public TaskWithDetailedFindings getTask(
			@Parameter(description = "ID of the requested task") @PathParam("id") String taskId)
			throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		Task task = taskIndex.getValue(taskId);
		if (task == null) {
			throw new NotFoundException("Task with ID " + taskId + " does not exist.");
		}

		return createTaskWithDetailedFindings(task, userAliasLookup);
	}

	/** Returns all available tasks with resolved properties. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get resolved tasks", description = "Returns all available tasks with resolved properties.", tags = "Tasks")
	public List<ResolvedTask> getResolvedTasks(@BeanParam TaskServiceQueryOptions params)
			throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		return getTasks(taskIndex, userAliasLookup, params);
	}

	/**
	 * Returns all available tasks with count.
	 */
	@GET
	@Path("/with-count")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get tasks with count", description = "Returns all available tasks with count.", tags = "Tasks")
	public TasksWithCount getTasksWithCount(@BeanParam TaskServiceQueryOptions params)
			throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		List<ResolvedTask> resolvedTasks = getTasks(taskIndex, userAliasLookup, params);
		int totalTaskCount = filterTasks(params, taskIndex.getAllEntries().extractSecondList()).size();
		return new TasksWithCount(resolvedTasks, totalTaskCount);
	}

	/**
	 * Creates a new task. Its ID is assigned by the service, the creation date is set to the current date and the
	 * status is set to OPEN.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.EDIT_TASKS)
	@Operation(summary = "Create task", description = "Creates a new task.", tags = "Tasks")
	public Task postTask(@RequestBody Task task) throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		synchronized (TASK_CREATION_LOCK) {
			/*
			 * storage system always starts with an ID of 1.
			 */
			int id = 1;
			for (Task existingTask : taskIndex.getAllEntries().extractSecondList()) {
				id = Math.max(id, existingTask.getId() + 1);
			}

			// The task is fully initialized, and the creation notification is sent, before it is
			// stored. If storing fails, the notification has already gone out.
			createNewTask(task, id);

			taskIndex.setValue(String.valueOf(id), task);
		}
		return task;
	}

	/** Process PUT request. Updates an existing task. */
	@PUT
	@Path("/{id}")
	@RequiresProjectPermission(EProjectPermission.EDIT_TASKS)
	@Operation(summary = "Update task", description = "Updates the task with the given ID.", tags = "Tasks")
	public Task putTask(@Parameter(description = "Task id") @PathParam("id") int id,
			@QueryParam(KEEP_FINDINGS_PARAMETER) boolean shouldKeepFindings, @RequestBody Task task)
			throws StorageException {

		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		Task existingTask = taskIndex.getValue(String.valueOf(id));
		if (existingTask == null) {
			throw new NotFoundException("Task with ID " + id + " does not exist.");
		}
		// Any ID in the request body is ignored in favor of the path parameter.
		task.setId(id); // the path param has precedence over the ID in the request body
		updateTask(task, existingTask, shouldKeepFindings);
		taskIndex.setValue(String.valueOf(id), task);
		return task;
	}

	private List<ResolvedTask> getTasks(TaskIndex taskIndex, UserAliasLookup userAliasLookup,
			TaskServiceQueryOptions params) throws StorageException {
		// read all tasks from the index
		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();

		// Sorting by summary needs the open findings count, which exists only after resolving, so
		// here only the filters run and the sort and paging happen after resolving.
		tasks = filterTasks(params, tasks);
		List<ResolvedTask> resolvedTasks;
		if (params.getSortBy() == ETaskSortProperty.SUMMARY) {
			resolvedTasks = sortBySummaryIfRequired(params,
					resolveTasks(tasks, readDefaultBranchHead(), userAliasLookup));
			resolvedTasks = pageResolvedTasks(params, resolvedTasks);
		} else {
			// apply start index and max result count
			tasks = applyMaxResultsParameter(params, tasks);
			// resolve tasks
			resolvedTasks = resolveTasks(tasks, readDefaultBranchHead(), userAliasLookup);
		}
		// Comments and findings are cleared after resolving, so the open findings counts used by
		// the summary sort are still computed from the full findings.
		if (!params.isDetailsRequested()) {
			for (ResolvedTask task : resolvedTasks) {
				task.setComments(null);
				task.setFindings(null);
			}
		}
		// With summary sorting, the start index and max result count were applied after sorting
		// the whole filtered result.
		return resolvedTasks;
	}

	/** Applies the filters, and the sort unless sorting by summary. */
	private List<Task> filterTasks(TaskServiceQueryOptions params, List<Task> tasks) {
		if (params.getSortBy() == ETaskSortProperty.SUMMARY) {
			return applyNonStatusFilters(params, filterByStatus(params, tasks));
		}
		return applyFiltersAndSort(params, tasks);
	}

	/** Pages the resolved task list like {@link #applyMaxResultsParameter}. */
	private static List<ResolvedTask> pageResolvedTasks(TaskServiceQueryOptions params,
			List<ResolvedTask> tasks) {
		int start = params.getStartIndex();
		int max = params.getMaxResultCount();
		if (max == 0) {
			max = tasks.size();
		}
		int end = Math.min(start + max, tasks.size());
		if (start < 0 || start >= end) {
			return new ArrayList<>();
		}
		return tasks.subList(start, end);
	}

	/**
	 * POJO to hold resolved findings for a task, serialized as JSON
	 */
	@ExportToJavaScript
	protected static final class TaskWithDetailedFindings implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The resolved task. */
		@JsonProperty("task")
		private final ResolvedTask task;

		/** Details of the findings. */
		@JsonProperty("findings")
		private final List<TrackedFinding> findings;

		/** Details of blacklisted findings. */
		@JsonProperty("blacklistedFindings")
		private final List<TrackedFinding> blacklistedFindings;

		/**
		 * Stores the given lists as they are, without copying.
		 */
		public TaskWithDetailedFindings(ResolvedTask task, List<TrackedFinding> findings,
				List<TrackedFinding> blacklistedFindings) {
			this.task = task;
			this.findings = findings;
			this.blacklistedFindings = blacklistedFindings;
		}

	}

	private static class TasksWithCount {

		@JsonProperty("tasks")
		private final List<ResolvedTask> tasks;

		@JsonProperty("totalTaskCount")
		private final int totalTaskCount;

		public TasksWithCount(Collection<ResolvedTask> tasks, int totalTaskCount) {
			this.tasks = new ArrayList<>(tasks);
			this.totalTaskCount = totalTaskCount;
		}
	}

	/**
	 * Sorts the given list of tasks by the open findings count in case the sort property is
	 * {@link ETaskSortProperty#SUMMARY}.
	 */
	private List<ResolvedTask> sortBySummaryIfRequired(TaskServiceQueryOptions params,
			List<ResolvedTask> resolvedTasks) {
		if (params.getSortBy() == ETaskSortProperty.SUMMARY) {
			Comparator<ResolvedTask> comparator = (t1, t2) -> ObjectUtils.compare(t1.getOpenFindingsCount(),
					t2.getOpenFindingsCount());
			if (params.getSortOrder() == ETaskSortOrder.DESCENDING) {
				comparator = comparator.reversed();
			}
			Collections.sort(resolvedTasks, comparator);
		}
		return resolvedTasks;
	}

	/**
	 * Pages the task list. A max of 0 means no limit. For example, 10 tasks with start 8 and max 5
	 * give end = min(13, 10) = 10, so the tasks at indices 8 and 9 are returned.
	 */
	private static List<Task> applyMaxResultsParameter(TaskServiceQueryOptions params, List<Task> tasks) {
		int taskListSize = tasks.size();
		int start = params.getStartIndex();
		int max = params.getMaxResultCount();
		if (max == 0) {
			max = taskListSize;
		}
		// The sum start + max can overflow for very large values and turn negative, which makes
		// start >= end true and returns an empty list.
		int end = Math.min(start + max, taskListSize);
		// this also filters invalid values for start e.g.:negative or larger
		// than the list size
		if (start < 0 || start >= end) {
			return new ArrayList<>();
		}
		// subList returns a view backed by the given list, not a copy.
		return tasks.subList(start, end);
	}

	/**
	 * Resolve complex parts of the given tasks, i.e. user ids and status information.
	 *
	 * @throws StorageException
	 *             if there are issues with the underlying storage.
	 */
	private List<ResolvedTask> resolveTasks(List<Task> tasks, HistoryAccessOption historyAccessOption,
			UserAliasLookup userAliasLookup) throws StorageException {

		// Findings with branch and plain finding IDs are gathered for all tasks at once, so each
		// index is queried once per request and not once per task.
		List<FindingIdWithBranch> findings = new ArrayList<>();
		List<String> findingIds = new ArrayList<>();

		for (Task task : tasks) {
			findings.addAll(task.getFindings());
			findingIds.addAll(task.getFindingIds());
		}

		List<TrackedFinding> trackedFindings = getFindings(findings);

		List<FindingBlacklistInfo> blacklistInfos = getBlacklistInfos(findingIds, historyAccessOption);

		// A finding is blacklisted only if it resolved to a TrackedFinding and its ID has a
		// non-null blacklist info. Unresolved IDs end up in neither map.
		Map<String, TrackedFinding> blacklistedFindings = collectBlacklistedFindings(trackedFindings, blacklistInfos);

		Map<String, TrackedFinding> nonBlacklistedFindings = collectNonBlacklistedFindings(trackedFindings,
				blacklistedFindings);

		// Tasks without any matching finding get no entry in the map, so lookups for them return
		// null.
		Map<Task, List<TrackedFinding>> taskToBlacklistedFindings = matchTasksToFindings(tasks, blacklistedFindings);

		Map<Task, List<TrackedFinding>> taskToNonBlacklistedFindings = matchTasksToFindings(tasks,
				nonBlacklistedFindings);

		return ResolvedTask.resolve(tasks, userAliasLookup, taskToBlacklistedFindings, taskToNonBlacklistedFindings);
	}

	/**
	 * Matches tasks to the findings they contain by looking up the findings in the given map.
	 */
	private static Map<Task, List<TrackedFinding>> matchTasksToFindings(List<Task> tasks,
			Map<String, TrackedFinding> findings) {
		Map<Task, List<TrackedFinding>> taskToFindings = new HashMap<>();
		for (Task task : tasks) {
			for (String findingId : task.getFindingIds()) {
				TrackedFinding finding = findings.get(findingId);
				if (finding != null) {
					// The map is keyed by the Task object itself, so Task's equals and hashCode
					// decide which entries count as one task.
					taskToFindings.computeIfAbsent(task, x -> new ArrayList<>()).add(finding);
				}
			}
		}

		return taskToFindings;
	}

	/** Create a {@link TaskWithDetailedFindings}s. */
	private TaskWithDetailedFindings createTaskWithDetailedFindings(Task task,
			UserAliasLookup userAliasLookup) throws StorageException {
		List<TrackedFinding> allFindings = getFindings(task.getFindings());
		// The blacklist is always read at the head of the default branch, even for findings that
		// were resolved on another branch.
		List<FindingBlacklistInfo> blacklistInfos = getBlacklistInfos(task.getFindingIds(), readDefaultBranchHead());

		Map<String, TrackedFinding> blacklistedFindingsAsMap = collectBlacklistedFindings(allFindings, blacklistInfos);
		Map<String, TrackedFinding> nonBlacklistedFindingsAsMap = collectNonBlacklistedFindings(allFindings,
				blacklistedFindingsAsMap);

		// Both lists come from HashMap values, so their order does not follow the order of the
		// findings in the task.
		List<TrackedFinding> blacklistedFindings = new ArrayList<>(blacklistedFindingsAsMap.values());
		List<TrackedFinding> nonBlacklistedFindings = new ArrayList<>(nonBlacklistedFindingsAsMap.values());

		ResolvedTask resolvedTask = new ResolvedTask(task, userAliasLookup, nonBlacklistedFindings,
				blacklistedFindings);

		return new TaskWithDetailedFindings(resolvedTask, nonBlacklistedFindings, blacklistedFindings);
	}

	private List<FindingBlacklistInfo> getBlacklistInfos(List<String> findingsIds,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectIndex(FindingBlacklistIndex.class, historyAccessOption).getValues(findingsIds);
	}

	/**
	 * Returns all findings for the given IDs and branches. Looks up findings on the respective branch. If not found,
	 * the finding will be looked up again on the default branch.
	 */
	private List<TrackedFinding> getFindings(List<FindingIdWithBranch> findingsWithBranch) throws StorageException {
		List<TrackedFinding> result = new ArrayList<>();

		String defaultBranch = openCommitDescriptorIndex().getDefaultBranchName();
		Map<String, TrackedFindingsByIdIndex> findingsIndexByBranch = new HashMap<>();

		for (FindingIdWithBranch findingWithBranch : findingsWithBranch) {
			String findingId = findingWithBranch.getFindingId();
			// A finding without a branch name is looked up on the default branch.
			String branch = findingWithBranch.getBranchName().orElse(defaultBranch);

			TrackedFinding finding = getFindingFromBranch(findingsIndexByBranch, branch, findingId);

			if (finding == null && !defaultBranch.equals(branch)) {
				// not found on branch, try default branch as well
				finding = getFindingFromBranch(findingsIndexByBranch, defaultBranch, findingId);

				if (finding != null) {
					// This changes the branch of the task's own finding entry. When the entry
					// comes from a task that is stored afterwards, the fallback to the default
					// branch is kept.
					findingWithBranch.setBranchName(defaultBranch);
				}
			}

			if (finding != null) {
				result.add(finding);
			} else {
				// Findings that cannot be found are logged and skipped, so the result can be
				// shorter than the input.
				getLogger().error("Finding with ID " + findingId + " not found on branch " + branch
						+ " or default branch!");
			}
		}

		return result;
	}

	private static Map<String, TrackedFinding> collectNonBlacklistedFindings(List<TrackedFinding> allFindings,
			Map<String, TrackedFinding> blacklistedFindings) {
		Map<String, TrackedFinding> nonBlacklistedFindings = new HashMap<>();
		CollectionUtils.filterAndMap(allFindings, finding -> !blacklistedFindings.containsKey(finding.getId()),
				finding -> nonBlacklistedFindings.put(finding.getId(), finding));
		return nonBlacklistedFindings;
	}

	private static Map<String, TrackedFinding> collectBlacklistedFindings(List<TrackedFinding> allFindings,
			List<FindingBlacklistInfo> blacklistInfos) {
		Map<String, TrackedFinding> blacklistedFindings = new HashMap<>();
		for (TrackedFinding finding : allFindings) {
			for (FindingBlacklistInfo blacklistInfo : blacklistInfos) {
				// Compares every finding with every blacklist info, so the cost grows with the
				// product of the two list sizes. Null entries stand for IDs with no blacklist
				// info.
				if (blacklistInfo != null && blacklistInfo.getFindingId().equals(finding.getId())) {
					blacklistedFindings.put(finding.getId(), finding);
				}
			}
		}
		return blacklistedFindings;
	}

	private TrackedFinding getFindingFromBranch(Map<String, TrackedFindingsByIdIndex> findingsIndexByBranch,
			String branch, String findingId) throws StorageException {
		// Each branch index is opened at most once per call and reused through the map that the
		// caller passes in.
		if (!findingsIndexByBranch.containsKey(branch)) {
			findingsIndexByBranch.put(branch, openProjectIndex(TrackedFindingsByIdIndex.class,
					HistoryAccessOption.readHead(branch)));
		}
		return findingsIndexByBranch.get(branch).getValue(findingId);
	}

	/** Initializes the new task and sends a creation notification. */
	private void createNewTask(Task task, int id) throws StorageException {
		long now = DateUtils.getNow().getTime();
		task.setCreated(now);
		task.setUpdated(now);
		task.setLastStatusUpdate(now);

		String currentUser = getUser().getUsername();
		task.setAuthor(currentUser);
		task.setUpdatedBy(currentUser);
		task.setStatus(ETaskStatus.OPEN);
		// The client's values for status, resolution, author and timestamps are overwritten, so a
		// new task always starts OPEN with resolution NONE.
		task.setResolution(ETaskResolution.NONE);
		task.setId(id);

		TaskNotificationUtils.sendCreationNotification(task, getServiceInfo());
	}

	/**
	 * Updates the existing task with the new task. If the keepFindings parameter is false, the findings of the old task
	 * are updated with the findings of the new task. Other information from the old task (like author, comments etc)
	 * are copied to the new task.
	 */
	private void updateTask(Task task, Task existingTask, boolean keepFindings) throws StorageException {
		// We do not allow the user to change certain attributes
		task.setCreated(existingTask.getCreated());
		// The creation date and author are always taken from the stored task, whatever the request
		// body contains.
		task.setAuthor(existingTask.getAuthor());
		if (existingTask.getComments() == null) {
			// make sure comments have a correct representation in JSON,
			// i.e. they can be null, not an empty list
			task.setComments(null);
		} else {
			// The list is copied so that the updated task does not share the comments list with
			// the old task object.
			task.setComments(new ArrayList<>(existingTask.getComments()));
		}
		if (keepFindings) {
			// When findings are not kept, the findings from the request body replace the stored
			// ones.
			task.setFindings(new ArrayList<>(existingTask.getFindings()));
		}
		// The status timestamp changes only when the status really changes. Other edits keep the
		// previous value.
		if (task.getStatus() == existingTask.getStatus()) {
			task.setLastStatusUpdate(existingTask.getLastStatusUpdate());
		} else {
			task.setLastStatusUpdate(DateUtils.getNow().getTime());
		}
		// Runs after all copying, so the change record compares the final new task with the stored
		// one.
		TaskUtils.documentChanges(task, existingTask, getServiceInfo());
	}
}
