package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskNotificationUtils;
import com.melnevo.index.task.TaskServiceFilterBase;
import com.melnevo.index.task.TaskUtils;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ETaskResolution;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.FindingIdWithBranch;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/** Allows to manage tasks (CRUD) */
@ASolmeRioService(id = "tasks", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Allows to manage task (CRUD)")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<Task> or TaskWithDetailedFindings", description = "If this service is called without arguments, all available tasks are returned. If the service if followed by a slash and the task id, the respective task with detailed findings is returned."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'.", description = "Updates the task with the ID given after a slash. If the given ID is 0, the task automatically gets a new valid ID. The new task must be provided in the body of the method call.") })
@ASolmeRioServiceParameterDocs({ @ASolmeRioServiceParameterDoc(name = START_INDEX_PARAMETER, methods = {
		EHttpMethod.GET }, required = false, description = "If this parameter is given, the tasks returned will start from this index (0 based), i.e. the first "
				+ START_INDEX_PARAMETER + " tasks in the list (for current sorting) will be skipped."),
		@ASolmeRioServiceParameterDoc(name = MAX_RESULTS_PARAMETER, methods = {
				EHttpMethod.GET }, required = false, description = "Limits the number of tasks returned to the given number."),
		@ASolmeRioServiceParameterDoc(name = INCLUDE_COUNT_INFORMATION_PARAMETER, methods = {
				EHttpMethod.GET }, required = false, description = "If this is true, the task list is not returned plainly, but wrapped in a TasksWithCount object, that contains additional count information."),
		@ASolmeRioServiceParameterDoc(name = KEEP_FINDINGS_PARAMETER, methods = {
				EHttpMethod.PUT }, required = false, description = "Whether in a PUT call the findings of the original task (if any) should be preserved.") })
public class TaskService extends TaskServiceFilterBase {

	/** Parameter name used in fetching of tasks. */
	public static final String START_INDEX_PARAMETER = "start";

	/** Parameter name used when updating tasks. */
	public static final String KEEP_FINDINGS_PARAMETER = "keep-findings";

	/** Parameter name used to specify maximum number of tasks to be returned. */
	public static final String MAX_RESULTS_PARAMETER = "max";

	/**
	 * Parameter name used to indicate that a TasksWithCount object should be
	 * returned.
	 */
	public static final String INCLUDE_COUNT_INFORMATION_PARAMETER = "with-count";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The task index is opened without a history option, so reads and writes go to the current
		// state, unlike the finding and blacklist indexes, which follow the query's history
		// option.
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());

		String target = query.getTarget();
		if (StringUtils.isEmpty(target)) {
			query.checkMethod(EHttpMethod.GET);

			return getTasks(query, taskIndex, userAliasLookup);
		}

		// A target such as "/12" becomes the task id "12". The same string is the index key for
		// GET and is parsed as an int for PUT, where a non-numeric id throws NumberFormatException
		// rather than a bad-request error.
		String id = StringUtils.stripPrefix(target, "/");
		switch (query.getMethod()) {
		case GET:
			Task task = taskIndex.getValue(id);
			if (task == null) {
				throw new ServiceNotFoundException("No such task: " + id);
			}
			return serializeObjectToHttp(createTaskWithDetailedFindings(task, userAliasLookup, query), query);

		case PUT:
			// Only PUT needs EDIT_TASKS. GET on a single task and the list call perform no
			// permission check in this method.
			getServiceInfo().getPermissions().checkProjectPermission(EProjectPermission.EDIT_TASKS);
			return serializeObjectToHttp(putTask(query, taskIndex, Integer.parseInt(id)), query);

		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Contains detailed data about a task. */
	@ExportToJavaScript
	private static final class TaskWithDetailedFindings implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1;

		/** Task. */
		@JsonProperty("task")
		private final ResolvedTask task;

		/** Findings. */
		@JsonProperty("findings")
		private final List<TrackedFinding> findings;

		/** Blacklisted findings. */
		@JsonProperty("blacklistedFindings")
		private final List<TrackedFinding> blacklistedFindings;

		/** Constructor */
		public TaskWithDetailedFindings(ResolvedTask task, List<TrackedFinding> findings,
				List<TrackedFinding> blacklistedFindings) {
			this.task = task;
			this.findings = findings;
			this.blacklistedFindings = blacklistedFindings;
		}
	}

	/**
	 * Creates a {@link TaskWithDetailedFindings} object for a given task.
	 */
	private TaskWithDetailedFindings createTaskWithDetailedFindings(Task task, UserAliasLookup userAliasLookup,
			HttpQuery query) throws StorageException, BadRequestException {
		// This step may rewrite the branch name inside the task's finding references when a
		// finding is found only on the default branch. Those changes stay in memory, because GET
		// never writes the task back.
		List<TrackedFinding> allFindings = getFindings(task.getFindings());
		List<FindingBlacklistInfo> blacklistInfos = getBlacklistInfos(task.getFindingIds(),
				determineHistoryOption(query));

		// Blacklisted findings are computed first because the non-blacklisted set is defined as
		// everything not in it. Keying both maps by finding id drops duplicate ids, so a finding
		// referenced twice appears once.
		Map<String, TrackedFinding> blacklistedFindingsAsMap = collectBlacklistedFindings(allFindings, blacklistInfos);
		Map<String, TrackedFinding> nonBlacklistedFindingsAsMap = collectNonBlacklistedFindings(allFindings,
				blacklistedFindingsAsMap);

		List<TrackedFinding> blacklistedFindings = new ArrayList<>(blacklistedFindingsAsMap.values());
		List<TrackedFinding> nonBlacklistedFindings = new ArrayList<>(nonBlacklistedFindingsAsMap.values());
		ResolvedTask resolvedTask = new ResolvedTask(task, userAliasLookup, nonBlacklistedFindings,
				blacklistedFindings);

		return new TaskWithDetailedFindings(resolvedTask, nonBlacklistedFindings, blacklistedFindings);
	}

	/** Collects all findings that are not among the given blacklisted findings, mapped by their id. */
	private static Map<String, TrackedFinding> collectNonBlacklistedFindings(List<TrackedFinding> allFindings,
			Map<String, TrackedFinding> blacklistedFindings) {
		Map<String, TrackedFinding> nonBlacklistedFindings = new HashMap<>();
		CollectionUtils.filterAndMap(allFindings, (TrackedFinding finding) -> !blacklistedFindings.containsKey(finding.getId()),
				(TrackedFinding finding) -> nonBlacklistedFindings.put(finding.getId(), finding));
		return nonBlacklistedFindings;
	}

	/** Collects the findings that have a blacklist info, mapped by their finding id. */
	private static Map<String, TrackedFinding> collectBlacklistedFindings(List<TrackedFinding> allFindings,
			List<FindingBlacklistInfo> blacklistInfos) {
		Map<String, TrackedFinding> blacklistedFindings = new HashMap<>();
		for (TrackedFinding finding : allFindings) {
			// The blacklist index may return null entries, presumably one per id without a
			// blacklist info, so nulls are skipped. This check is a nested loop costing findings ×
			// infos comparisons.
			for (FindingBlacklistInfo blacklistInfo : blacklistInfos) {
				if (blacklistInfo != null) {
					if (blacklistInfo.getFindingId().equals(finding.getId())) {
						blacklistedFindings.put(finding.getId(), finding);
					}
				}
			}
		}
		return blacklistedFindings;
	}

	/** For every finding it fetches it's blacklist info. */
	private List<FindingBlacklistInfo> getBlacklistInfos(List<String> findingsIds,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectIndex(FindingBlacklistIndex.class, historyAccessOption).getValues(findingsIds);
	}

	/**
	 * Getting all findings from the list of tasks. For every findingIdWithBranch,
	 * it fetches the finding from the TrackedFindingsByIdIndex and does it also for
	 * the default branch. Stores all found findings onto a List<Finding>.
	 */
	private List<TrackedFinding> getFindings(List<FindingIdWithBranch> findingsWithBranch) throws StorageException {
		List<TrackedFinding> result = new ArrayList<>();
		String defaultBranch = openCommitDescriptorIndex().getDefaultBranchName();
		Map<String, TrackedFindingsByIdIndex> findingsIndexByBranch = new HashMap<>();
		for (FindingIdWithBranch findingWithBranch : findingsWithBranch) {
			String findingId = findingWithBranch.getFindingId();

			// A reference with no branch is looked up on the default branch.
			String branch = findingWithBranch.getBranchName().orElse(defaultBranch);
			// First, fetch the finding from the branch stored with the finding reference
			TrackedFinding finding = getFindingFromBranch(findingsIndexByBranch, branch, findingId);

			// If the finding was not found above and the branch was not the default branch,
			// check the default branch
			if (finding == null && !defaultBranch.equals(branch)) {
				finding = getFindingFromBranch(findingsIndexByBranch, defaultBranch, findingId);

				// Given the finding was found on the default branch but not on the feature
				// branch, change the task reference to the default branch
				if (finding != null) {
					// This mutates the caller's FindingIdWithBranch, so the task now points at the
					// default branch wherever that object is used or stored later.
					findingWithBranch.setBranchName(defaultBranch);
				}
			}

			if (finding != null) {
				result.add(finding);
			} else {
				// A finding that cannot be found is logged and left out of the result instead of
				// failing the request, so the result can be shorter than the input.
				getLogger().error("Finding with ID " + findingId + " not found on branch " + branch + " or default branch!");
			}
		}
		return result;
	}

	/** Create or reuse the TrackedFindingsByIdIndex in the provided map and fetch the finding in the given branch. */
	private TrackedFinding getFindingFromBranch(Map<String, TrackedFindingsByIdIndex> findingsIndexByBranch,
			String branch, String findingId) throws StorageException {
		// Each branch's index is opened once per call and reused for all findings on that branch.
		if (!findingsIndexByBranch.containsKey(branch)) {
			findingsIndexByBranch.put(branch,
					openProjectIndex(TrackedFindingsByIdIndex.class, HistoryAccessOption.readHead(branch)));
		}
		return findingsIndexByBranch.get(branch).getValue(findingId);
	}

	/**
	 * A wrapper object for the list of tasks returned by this service method. Needed
	 * for the additional count information.
	 */
	private static class TasksWithCount {

		/** The list of tasks returned by this service. */
		@JsonProperty("tasks")
		private final List<ResolvedTask> tasks;
		/** The total number of tasks matching the filters, before paging. */
		@JsonProperty("totalTaskCount")
		private final int totalTaskCount;

		/** Creates a new object with the given values. */
		public TasksWithCount(Collection<ResolvedTask> tasks, int totalTaskCount) {
			this.tasks = new ArrayList<>(tasks);
			this.totalTaskCount = totalTaskCount;
		}
	}

	/** Returns all tasks */
	private HttpResult getTasks(HttpQuery query, TaskIndex taskIndex, UserAliasLookup userAliasLookup)
			throws StorageException, ServiceException {
		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();

		// When sorting by summary, only filtering happens here. The order depends on open-finding
		// counts that exist only after resolving, so sortBySummaryIfRequired sorts later.
		boolean sortBySummary = query.getParameters().containsKey("sort-by")
				&& query.getParameters().get("sort-by")[0].equals("summary");
		if (sortBySummary) {
			tasks = filterByStatus(query, tasks);
			tasks = applyNonStatusFilters(tasks, query);
		} else {
			tasks = applyFiltersAndSort(tasks, query);
		}
		// The total is taken after filtering but before paging, so with-count reports all matching
		// tasks.
		int totalTaskCount = tasks.size();
		// Paging happens before resolving, so the finding lookups below touch only tasks on the
		// current page. In summary sort mode, all tasks are resolved and sorted before the page is
		// cut.
		if (!sortBySummary) {
			tasks = applyMaxResultsParameter(query, tasks);
		}

		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		List<ResolvedTask> resolvedTasks = resolveTasks(tasks, historyAccessOption, userAliasLookup);

		// By default, we want to return a minimal list of task information
		if (!query.getBooleanParameter("details")) {
			for (ResolvedTask task : resolvedTasks) {
				// Comments and findings are cleared only after resolving, so the finding counts
				// computed during resolution stay intact.
				task.setComments(null);
				task.setFindings(null);
			}
		}

		resolvedTasks = sortBySummaryIfRequired(query, resolvedTasks);
		if (sortBySummary) {
			resolvedTasks = applyMaxResultsParameterToResolved(query, resolvedTasks);
		}

		if (query.getBooleanParameter(INCLUDE_COUNT_INFORMATION_PARAMETER)) {
			TasksWithCount result = new TasksWithCount(resolvedTasks, totalTaskCount);
			return serializeObjectToHttp(result, query);
		}

		return serializeObjectToHttp(resolvedTasks, query);
	}

	/** This sorting is done on the resolved tasks because the data about blacklisted findings is only available there. */
	private List<ResolvedTask> sortBySummaryIfRequired(HttpQuery query, List<ResolvedTask> resolvedTasks) {
		if (query.getParameters().containsKey("sort-by")
				&& query.getParameters().get("sort-by")[0].equals("summary")) {
			// ObjectUtils.compare orders null counts before any value in ascending order.
			Comparator<ResolvedTask> comparator = (t1, t2) -> ObjectUtils.compare(t1.getOpenFindingsCount(),
					t2.getOpenFindingsCount());
			if (isSortingOrderDescending(query)) {
				comparator = comparator.reversed();
			}

			Collections.sort(resolvedTasks, comparator);
		}
		return resolvedTasks;
	}

	/**
	 * Applies the start and max results parameters to the given list of tasks and
	 * returns the subset that matches the parameter's values.
	 */
	private static List<Task> applyMaxResultsParameter(HttpQuery query, List<Task> tasks) throws BadRequestException {
		final int taskListSize = tasks.size();
		int start = query.getIntParameter(START_INDEX_PARAMETER, 0);
		int max = query.getIntParameter(MAX_RESULTS_PARAMETER, taskListSize);
		// An example: with 10 tasks, start=8 and max=5 give end=min(13,10)=10, which returns 2
		// tasks. A start past the end gives an empty list. A very large max can overflow start +
		// max to a negative number, which also yields an empty list.
		int end = Math.min(start + max, taskListSize);
		if (start >= end) {
			tasks = new ArrayList<>();
		} else {
			// The sublist is copied into a new list so the result does not stay a view over the
			// full task list.
			tasks = new ArrayList<>(tasks.subList(start, end));
		}
		return tasks;
	}

	/** Applies the start and max results parameters to the given list of resolved tasks. */
	private static List<ResolvedTask> applyMaxResultsParameterToResolved(HttpQuery query,
			List<ResolvedTask> resolvedTasks) throws BadRequestException {
		int start = query.getIntParameter(START_INDEX_PARAMETER, 0);
		int max = query.getIntParameter(MAX_RESULTS_PARAMETER, resolvedTasks.size());
		int end = Math.min(start + max, resolvedTasks.size());
		if (start >= end) {
			return new ArrayList<>();
		}
		return new ArrayList<>(resolvedTasks.subList(start, end));
	}

	/** Adds additional data to tasks */
	private List<ResolvedTask> resolveTasks(List<Task> tasks, HistoryAccessOption historyAccessOption,
			UserAliasLookup userAliasLookup) throws StorageException {
		List<FindingIdWithBranch> findings = new ArrayList<>();
		List<String> findingIds = new ArrayList<>();
		for (Task task : tasks) {
			// Findings from all tasks are gathered so that each index is queried once for the
			// whole page instead of once per task.
			findings.addAll(task.getFindings());
			findingIds.addAll(task.getFindingIds());
		}

		List<TrackedFinding> trackedFindings = getFindings(findings);
		List<FindingBlacklistInfo> blacklistInfos = getBlacklistInfos(findingIds, historyAccessOption);

		Map<String, TrackedFinding> blacklistedFindings = collectBlacklistedFindings(trackedFindings, blacklistInfos);
		Map<String, TrackedFinding> nonBlacklistedFindings = collectNonBlacklistedFindings(trackedFindings,
				blacklistedFindings);

		Map<Task, List<TrackedFinding>> taskToBlacklistedFindings = matchTasksToFindings(tasks, blacklistedFindings);
		Map<Task, List<TrackedFinding>> taskToNonBlacklistedFindings = matchTasksToFindings(tasks,
				nonBlacklistedFindings);

		return ResolvedTask.resolve(tasks, userAliasLookup, taskToBlacklistedFindings, taskToNonBlacklistedFindings);
	}

	/**
	 * Tries to lookup the given findings from the index and groups them by the task
	 * they belong to. This might miss some findings if a task does not exist and
	 * will only contain tasks with findings.
	 */
	private static Map<Task, List<TrackedFinding>> matchTasksToFindings(List<Task> tasks,
			Map<String, TrackedFinding> findings) {
		// Tasks without any resolved findings get no entry, so callers must handle a missing key.
		Map<Task, List<TrackedFinding>> taskToFindings = new HashMap<>();

		for (Task task : tasks) {
			for (String findingId : task.getFindingIds()) {
				TrackedFinding finding = findings.get(findingId);
				if (finding != null) {
					taskToFindings.computeIfAbsent(task, x -> new ArrayList<>()).add(finding);
				}
			}
		}

		return taskToFindings;
	}

	/**
	 * Adds a new task if id is 0 or larger than the number of tasks, or updates an
	 * existing one. Returns the id of the stored task.
	 */
	private int putTask(HttpQuery query, TaskIndex taskIndex, int id) throws ServiceException, StorageException {
		Task task = parseObjectFromHttp(query, Task.class);
		// New ids are derived from the entry count. For example, with 5 stored tasks a new task
		// gets id 6. This assumes ids run from 1 with no gaps, because a gap would make the new id
		// collide with an existing task.
		int taskCount = taskIndex.getAllEntries().size();
		// New task
		if (id == 0 || id > taskCount) {
			id = taskCount + 1;

			createNewTask(task, id);
		} else {
			Task existingTask = taskIndex.getValue(String.valueOf(id));
			// An id within 1..count that has no stored task means the ids are not contiguous.
			if (existingTask == null) {
				throw new InternalServiceException("No such task: " + id);
			}

			task.setId(id);

			updateTask(task, existingTask, query.getBooleanParameter(KEEP_FINDINGS_PARAMETER));
		}

		taskIndex.setValue(String.valueOf(id), task);

		return id;
	}

	/** Creates a task for the first time. */
	private void createNewTask(Task task, int id) throws StorageException {
		long now = DateUtils.getNow().getTime();
		task.setCreated(now);
		task.setUpdated(now);

		String currentUser = getUser().getUsername();
		task.setAuthor(currentUser);
		task.setUpdatedBy(currentUser);
		task.setStatus(ETaskStatus.OPEN);
		task.setResolution(ETaskResolution.NONE);
		task.setId(id);

		TaskNotificationUtils.sendCreationNotification(task, getServiceInfo());
	}

	/** Updates an existing task. */
	private void updateTask(Task task, Task existingTask, boolean keepFindings) throws StorageException {
		// The creation date, author and comments always come from the stored task, so a PUT body
		// can never change them.
		task.setCreated(existingTask.getCreated());
		task.setAuthor(existingTask.getAuthor());

		if (existingTask.getComments() == null) {
			task.setComments(null);
		} else {
			// The comment list is copied so the new task does not share a list with the old one.
			task.setComments(new ArrayList<>(existingTask.getComments()));
		}

		if (keepFindings) {
			// Without keep-findings, the findings from the request body replace the stored ones.
			task.setFindings(new ArrayList<>(existingTask.getFindings()));
		}

		// This runs after the preserved fields are copied, so only changes made by the caller are
		// compared against the old task.
		TaskUtils.documentChanges(task, existingTask, getServiceInfo());
	}

}
