/*
 * Resolves one task from the request target before subclass code runs: it checks read access to
 * the current project, opens the project's task index, takes the id from the target, loads that
 * task, and passes the query, task and index to processQuery. An empty target or an unknown id
 * ends in ServiceNotFoundException, so subclasses always get an existing task.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskServiceFilterBase;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.string.StringUtils;

/** Service for performing different kinds of actions on a single task. */
public abstract class TaskServiceBase extends TaskServiceFilterBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Checked first, so a caller without read access never reaches the task lookup.
		getPermissions().checkReadCurrentProject();

		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);

		String target = query.getTarget();
		if (StringUtils.isEmpty(target)) {
			throw new ServiceNotFoundException("No task id provided");
		}

		// For example, a target of "/7" yields the key "7" for the task index.
		String id = StringUtils.stripPrefix(target, "/");

		Task task = taskIndex.getValue(id);
		if (task == null) {
			throw new ServiceNotFoundException("No such task: " + id);
		}

		return processQuery(query, task, taskIndex);
	}

	/** Parses the given query and returns the result data. */
	protected abstract HttpResult processQuery(HttpQuery query, Task task, TaskIndex taskIndex)
			throws ServiceException, StorageException;

}
