package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskUtils;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.predicate.PredicateUtils;

/**
 * Base class to filter and sort {@link Task}s.
 */
public class TaskServiceFilterApiBase extends ApiBase {

	/**
	 * Filter and sort a list of tasks according to the given arguments from a task query.
	 */
	protected List<Task> applyFiltersAndSort(TaskServiceQueryOptions params, List<Task> tasks) {
		// Status filtering comes first, so the later filters and the sort only handle tasks with
		// the requested status.
		tasks = filterByStatus(params, tasks);

		tasks = applyNonStatusFilters(params, tasks);

		sortTasks(params, tasks);

		return tasks;
	}

	/**
	 * Applies filters other than the status filter to a list of tasks according to the given arguments from a task
	 * query.
	 */
	protected List<Task> applyNonStatusFilters(TaskServiceQueryOptions params, List<Task> tasks) {
		tasks = filterByTag(params, tasks);

		tasks = filterByAssignee(params, tasks);

		tasks = filterByAuthor(params, tasks);

		return tasks;
	}

	/**
	 * Sorts the tasks according to the given arguments from a task query.
	 */
	private void sortTasks(TaskServiceQueryOptions params, List<Task> tasks) {
		Comparator<Task> comparator = params.getSortBy().createComparator();
		if (params.getSortOrder() == ETaskSortOrder.DESCENDING) {
			comparator = comparator.reversed();
		}
		tasks.sort(comparator);
	}

	private static List<Task> filterByTag(TaskServiceQueryOptions params, List<Task> tasks) {
		List<String> tags = params.getTags();
		if (CollectionUtils.isNullOrEmpty(tags)) {
			return tasks;
		}
		// A task matches only if it has every requested tag, compared without regard to case. Any
		// extra tags on the task are allowed.
		CaseInsensitiveStringSet caseInsensitiveTags = new CaseInsensitiveStringSet(tags);

		Predicate<Task> isContained = task -> {
			CaseInsensitiveStringSet taskSet = new CaseInsensitiveStringSet(task.getTags());
			return taskSet.containsAll(caseInsensitiveTags);
		};

		return PredicateUtils.obtainContained(tasks, isContained);
	}

	/**
	 * Filters the given tasks by the status
	 */
	protected static List<Task> filterByStatus(TaskServiceQueryOptions params, List<Task> tasks) {
		List<ETaskStatus> statuses = params.getStatuses();
		if (CollectionUtils.isNullOrEmpty(statuses)) {
			return tasks;
		}

		Set<ETaskStatus> statusSet = new HashSet<>(statuses);
		return TaskUtils.filterTasksByStatus(tasks, statusSet);
	}

	private static List<Task> filterByAssignee(TaskServiceQueryOptions params, List<Task> tasks) {

		// When no assignees are requested, the predicate accepts every task.
		return PredicateUtils.obtainContained(tasks, new UserTaskFilterPredicate("assignee",
				params, (assignees, task) -> assignees.contains(task.getAssignee())));
	}

	private static List<Task> filterByAuthor(TaskServiceQueryOptions params, List<Task> tasks) {

		return PredicateUtils.obtainContained(tasks, new UserTaskFilterPredicate("author",
				params, (authors, task) -> authors.contains(task.getAuthor())));
	}

	/**
	 * {@link Predicate} for filtering {@link Task}s depending if their assignee or author can be found in a particular
	 * set of user names.
	 */
	private static class UserTaskFilterPredicate implements Predicate<Task> {

		private final Set<String> userSet;
		private BiPredicate<Set<String>, Task> isContained;

		public UserTaskFilterPredicate(String userFilterParameter, TaskServiceQueryOptions params,
				BiPredicate<Set<String>, Task> isContained) {
			this.isContained = isContained;
			List<String> users = null;
			// Only "assignee" and "author" are recognized. Any other value leaves users null, so
			// the predicate accepts every task.
			if (userFilterParameter.equals("assignee")) {
				users = params.getAssignees();
			} else if (userFilterParameter.equals("author")) {
				users = params.getAuthors();
			}

			if (CollectionUtils.isNullOrEmpty(users)) {
				userSet = null;
			} else {
				userSet = new HashSet<>(users);
			}
		}

		@Override
		public boolean test(Task task) {
			// A null userSet means no filter was given. Names are compared exactly and with case,
			// unlike tags.
			return userSet == null || isContained.test(userSet, task);
		}
	}
}
