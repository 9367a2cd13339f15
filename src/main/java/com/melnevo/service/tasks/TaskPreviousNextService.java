/*
 * Returns the IDs of the tasks just before and after a given task in the list a user sees.
 * processQuery reads every task from the index and filters and sorts them by the query through
 * applyFiltersAndSort. searchNeighboringTasks then walks the ordered list once and returns a
 * two-slot array {previous, next}, with null in any slot that has no neighbour.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;

import java.util.Iterator;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.Task;

/**
 * This service allows to get the next/previous work item according to the
 * current list ordering.
 */
@ASolmeRioService(id = "task-previous-next", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows to navigate through the tasks.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Integer[]", description = "Returns the previous and the next task for the task specified by its id after the slash."
		+ "User filters are allowed. The result is a two-element array of the form {<previous>, <next>}. "
		+ "If there is no previous and/or next task, the id in the Integer array is null.")
public class TaskPreviousNextService extends TaskServiceBase {
	/** {@inheritDoc} */
	@Override
	protected HttpResult processQuery(HttpQuery query, Task task, TaskIndex taskIndex)
			throws StorageException, ServiceException {
		query.checkMethod(EHttpMethod.GET);
		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();
		tasks = applyFiltersAndSort(tasks, query);
		return serializeObjectToHttp(searchNeighboringTasks(tasks, task.getId()), query);
	}

	/**
	 * Searches for the neighboring tasks and returns an Integer array holding the
	 * IDs of them
	 */
	private static Integer[] searchNeighboringTasks(List<Task> tasks, int taskId) {
		Task previous = null;
		Task next = null;

		Iterator<Task> taskIterator = tasks.iterator();
		// previous is updated only for tasks before the match; if the ID never occurs, the loop
		// consumes every task, so previous ends as the last task and next stays null.
		while (taskIterator.hasNext()) {
			Task current = taskIterator.next();
			if (current.getId() == taskId) {
				break;
			}
			previous = current;
		}

		// The iterator already sits just past the matched task, so one more step gives its
		// successor. Example: for order [7, 4, 9] and ID 4 the result is {7, 9}; for ID 7 it is
		// {null, 4}.
		if (taskIterator.hasNext()) {
			next = taskIterator.next();
		}

		Integer[] neighboringTasks = new Integer[2];
		if (previous != null) {
			neighboringTasks[0] = previous.getId();
		}

		if (next != null) {
			neighboringTasks[1] = next.getId();
		}

		return neighboringTasks;
	}
}
