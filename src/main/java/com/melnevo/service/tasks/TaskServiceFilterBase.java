package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.predicate.PredicateUtils;

/** Base class for services that filter tasks. */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = TaskServiceFilterBase.STATUS_PARAMETER_NAME, description = "The status filter."),
		@ASolmeRioServiceParameterDoc(name = TaskServiceFilterBase.ASSIGNEE_PARAMETER_NAME, description = "The assignee filter."),
		@ASolmeRioServiceParameterDoc(name = TaskServiceFilterBase.AUTHOR_PARAMETER_NAME, description = "The author filter."),
		@ASolmeRioServiceParameterDoc(name = TaskServiceFilterBase.TAG_PARAMETER_NAME, description = "The tag filter."),
		@ASolmeRioServiceParameterDoc(name = TaskServiceFilterBase.DETAILS_PARAMETER_NAME, description = "Defines for GET "
				+ "queries whether details (list of findings, discussion history) are retrieved. This can be used"
				+ " to reduce the amount of data transferred when retrieving all tasks."),

		@ASolmeRioServiceParameterDoc(name = TaskServiceFilterBase.SORT_BY_PARAMETER_NAME, description = "One of id, subject, author, assignee,"
				+ "created, updated, updated_by, status or resolution."),
		@ASolmeRioServiceParameterDoc(name = TaskServiceFilterBase.SORT_ORDER_PARAMETER_NAME, description = "One of "
				+ "ascending or descending") })
public abstract class TaskServiceFilterBase extends SolmeRioServiceBase {

	/** Parameter describing the status filter to be given. Multiple values are allowed. */
	protected static final String STATUS_PARAMETER_NAME = "statuses";

	/** Parameter describing the assignee filter to be given. Multiple values are allowed. */
	protected static final String ASSIGNEE_PARAMETER_NAME = "assignee";

	/** Parameter describing the author filter to be given. Multiple values are allowed. */
	protected static final String AUTHOR_PARAMETER_NAME = "author";

	/** Parameter describing the tag filter to be given. Multiple tags are allowed. */
	protected static final String TAG_PARAMETER_NAME = "tag";

	/** Optional parameter name of GET query. */
	protected static final String DETAILS_PARAMETER_NAME = "details";

	/** Sort attribute. */
	protected static final String SORT_BY_PARAMETER_NAME = "sort-by";

	/** Sort order (asc / desc). */
	protected static final String SORT_ORDER_PARAMETER_NAME = "sort-order";

	/** Descending order. */
	protected static final String DESCENDING = "descending";

	/** The summary name. */
	protected static final String SUMMARY = "summary";

	/**
	 * Takes a given list of tasks, applies the filters (passed with the request)
	 * to the tasks and returns them.
	 * 
	 * @param tasks
	 *            the tasks to filter and sort.
	 * @param query
	 *            the HTTP query which contains the filter parameters.
	 * @throws ServiceException
	 *             if any error occurs.
	 */
	protected List<Task> applyFiltersAndSort(List<Task> tasks, HttpQuery query) throws ServiceException {
		// Status filtering runs first and on its own, so subclasses that need every status (such
		// as the summary service) can call applyNonStatusFilters alone.
		tasks = filterByStatus(query, tasks);
		tasks = applyNonStatusFilters(tasks, query);
		// Sorting happens after filtering so only the surviving tasks are ordered, and sortTasks
		// sorts the returned list in place, so it must be mutable.
		sortTasks(tasks, query);
		return tasks;
	}

	/** Applies all filters except for the status filter. */
	protected List<Task> applyNonStatusFilters(List<Task> tasks, HttpQuery query) {
		// Each filter narrows the previous result, so a task must match the tag, assignee and
		// author filters together; an absent parameter leaves the list unchanged.
		tasks = filterByTag(query, tasks);
		tasks = filterByAssignee(query, tasks);
		tasks = filterByAuthor(query, tasks);
		return tasks;
	}

	/**
	 * Sort the given tasks using the given sort criteria and sort order.
	 * 
	 * @param tasks
	 *            The tasks to sort.
	 * @param query
	 *            The HTTP query which specifies the sort criteria and sort order.
	 */
	protected static void sortTasks(List<Task> tasks, HttpQuery query) {
		ETaskSortProperty sortProperty = ETaskSortProperty.ID; // Default is ID

		// Only the first sort-by value counts; repeated values are ignored.
		if (query.getParameters().containsKey(SORT_BY_PARAMETER_NAME)) {
			String sortBy = query.getParameters().get(SORT_BY_PARAMETER_NAME)[0];
			// An unknown sort-by value makes valueOfIgnoreCase yield null for no match, in which
			// case the default sort property is kept.
			ETaskSortProperty requestedProperty = EnumUtils.valueOfIgnoreCase(ETaskSortProperty.class, sortBy);
			if (requestedProperty != null) {
				sortProperty = requestedProperty;
			}
		}

		Comparator<Task> comparator = sortProperty.createComparator();
		// Any sort-order value other than "descending" (in any case) means ascending.
		if (isSortingOrderDescending(query)) {
			comparator = comparator.reversed();
		}

		// Collections.sort is stable, so tasks with equal keys keep their filtered order.
		Collections.sort(tasks, comparator);
	}

	/**
	 * Determines whether a descending sort order is given by the {@link HttpQuery}.
	 * If the parameter is not given manually, the function will return false.
	 * 
	 * @param query
	 *            The HTTP query which might define the sort order.
	 * @return True if the sorting order is descending; false otherwise.
	 */
	protected static boolean isSortingOrderDescending(HttpQuery query) {
		// Only the first sort-order value is read, and an absent parameter means ascending.
		return query.getParameters().containsKey(SORT_ORDER_PARAMETER_NAME)
				&& DESCENDING.equalsIgnoreCase(query.getParameters().get(SORT_ORDER_PARAMETER_NAME)[0]);
	}

	/**
	 * Filter the tasks by the tag filter defined by the given query.
	 * 
	 * @param query
	 *            The incoming query.
	 * @param tasks
	 *            The tasks to filter.
	 * @return The filtered tasks.
	 */
	private static List<Task> filterByTag(HttpQuery query, List<Task> tasks) {
		String[] tagsArray = query.getParameters().get(TAG_PARAMETER_NAME);
		if (tagsArray == null) {
			return tasks;
		}

		// Tags match regardless of case, so "Bug" in the request matches "bug" on a task.
		CaseInsensitiveStringSet tags = new CaseInsensitiveStringSet(Arrays.asList(tagsArray));

		// A task passes only if it carries every requested tag, not just one of them; extra tags
		// on the task are allowed.
		Predicate<Task> isContained = task -> {
			CaseInsensitiveStringSet taskSet = new CaseInsensitiveStringSet(task.getTags());
			return taskSet.containsAll(tags);
		};

		return PredicateUtils.obtainContained(tasks, isContained);
	}

	/**
	 * Filter the tasks by the status filter defined by the given query.
	 * 
	 * @param query
	 *            The incoming query.
	 * @param tasks
	 *            The tasks to filter.
	 * @return The filtered tasks.
	 * @throws ServiceException
	 *             If an error occurs when converting the filter values to
	 *             {@link ETaskStatus} values.
	 */
	protected static List<Task> filterByStatus(HttpQuery query, List<Task> tasks) throws ServiceException {
		// A missing status parameter keeps all tasks, while a given one keeps only tasks with one
		// of the listed statuses.
		String[] statuses = query.getParameters().get(STATUS_PARAMETER_NAME);
		if (statuses == null) {
			return tasks;
		}

		Set<ETaskStatus> statusSet = asTaskStatusSet(statuses);

		return TaskUtils.filterTasksByStatus(tasks, statusSet);
	}

	/**
	 * @return The set of task status which are given as strings.
	 * @throws ServiceNotFoundException
	 *             If the string does not refers to a known task status.
	 */
	private static Set<ETaskStatus> asTaskStatusSet(String[] statuses) throws ServiceNotFoundException {
		Set<ETaskStatus> statusSet = new HashSet<>();
		for (String status : statuses) {
			// Names match without regard to case; duplicates collapse in the set.
			ETaskStatus taskStatus = EnumUtils.valueOfIgnoreCase(ETaskStatus.class, status);
			if (taskStatus == null) {
				// One unknown status fails the whole request rather than being skipped.
				throw new ServiceNotFoundException("Invalid status: " + status);
			}
			statusSet.add(taskStatus);
		}
		return statusSet;
	}

	/**
	 * Filter the tasks by the assignee filter defined by the given query.
	 * 
	 * @param query
	 *            The incoming query.
	 * @param tasks
	 *            The tasks to filter.
	 * @return The filtered tasks.
	 */
	private static List<Task> filterByAssignee(HttpQuery query, List<Task> tasks) {
		// A task passes if its assignee equals any of the given users; matching is case-sensitive,
		// unlike the tag filter.
		return PredicateUtils.obtainContained(tasks,
				new UserTaskFilterPredicate(ASSIGNEE_PARAMETER_NAME, query, (u, t) -> u.contains(t.getAssignee())));
	}

	/**
	 * Filter the tasks by the author filter defined by the given query.
	 * 
	 * @param query
	 *            The incoming query.
	 * @param tasks
	 *            The tasks to filter.
	 * @return The filtered tasks.
	 */
	private static List<Task> filterByAuthor(HttpQuery query, List<Task> tasks) {
		return PredicateUtils.obtainContained(tasks,
				new UserTaskFilterPredicate(AUTHOR_PARAMETER_NAME, query, (u, t) -> u.contains(t.getAuthor())));
	}

	/** Predicate implementation for different user filters. */
	private static class UserTaskFilterPredicate implements Predicate<Task> {

		/**
		 * Null means the parameter was absent and every task passes; it differs from an empty set,
		 * which no task would pass.
		 */
		private final Set<String> userSet;
		BiPredicate<Set<String>, Task> isContained;

		/**
		 * Constructs a {@link UserTaskFilterPredicate}.
		 * 
		 * @param userFilterParameter
		 *            The user filter parameter name.
		 * @param query
		 *            The user query.
		 * @param isContained
		 *            Decides whether a task matches the given set of users.
		 */
		public UserTaskFilterPredicate(String userFilterParameter, HttpQuery query,
				BiPredicate<Set<String>, Task> isContained) {
			this.isContained = isContained;
			String[] users = query.getParameters().get(userFilterParameter);
			if (users == null) {
				userSet = null;
			} else {
				userSet = new HashSet<>(Arrays.asList(users));
			}
		}

		@Override
		public boolean test(Task task) {
			// The null check must come first so isContained never receives a null set.
			return userSet == null || isContained.test(userSet, task);
		}
	}
}
