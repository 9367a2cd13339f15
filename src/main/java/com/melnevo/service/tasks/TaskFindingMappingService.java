/*
 * Maps each finding ID in a comma-separated payload to the IDs of the open tasks that list that
 * finding. process opens the project's task index, fetches the open tasks once and calls
 * getTasksForFinding for each ID in input order. The result holds one inner list per input ID, and
 * that list is empty when no open task contains the ID.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.Task;

/**
 * This service allows to retrieve the tasks for some given findings.
 */
@ASolmeRioService(id = "task-finding-mapping", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Allows to retrieve the mapping between findings and tasks.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "List<List<Integer>>", description = "Returns the IDs of all open tasks containing the given findings.")
public class TaskFindingMappingService extends SolmeRioServiceBase {
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		String rawFindingIds = parseObjectFromHttpWithNullCheck(query, String.class);
		// Parts are not trimmed, so an ID with surrounding spaces matches nothing; an empty
		// payload yields one empty ID, and a repeated ID yields a repeated entry.
		String[] findingIds = rawFindingIds.split(",");
		List<List<Integer>> result = new ArrayList<>(findingIds.length);

		List<Task> tasks = taskIndex.getOpenTasks();
		for (String findingId : findingIds) {
			// Example: for input "f1,f2", with open task 3 listing f1 and task 5 listing f1 and
			// f2, the result is [[3, 5], [5]], with inner order following getOpenTasks.
			List<Integer> resultingTasks = getTasksForFinding(findingId, tasks);
			result.add(resultingTasks);
		}

		return serializeObjectToHttp(result, query);
	}

	/**
	 * Find all tasks which contain the given finding from given list of tasks.
	 */
	protected static List<Integer> getTasksForFinding(String findingId, List<Task> tasks) {
		List<Integer> resultingTasks = new ArrayList<>();
		for (Task task : tasks) {
			// The set collapses duplicate finding IDs within one task, so each matching task is
			// added at most once.
			Set<String> findingIdsOfTask = new HashSet<>(task.getFindingIds());
			if (findingIdsOfTask.contains(findingId)) {
				resultingTasks.add(task.getId());
			}
		}
		return resultingTasks;
	}
}
