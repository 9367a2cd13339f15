package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base service to work on individual tasks. A valid project needs to be given.
 */
public abstract class TaskServiceBase extends TaskServiceFilterBase {

	/** Process query */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The read permission is checked before anything else, so callers without it do not learn
		// whether a task ID exists.
		getPermissions().checkReadCurrentProject();
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);

		String target = query.getTarget();
		if (StringUtils.isEmpty(target)) {
			throw new ServiceNotFoundException("No task id provided");
		}

		// The target is the path after the service, so one leading slash is removed. For example,
		// "/12" becomes the ID "12".
		String id = StringUtils.stripPrefix(target, "/");
		Task task = taskIndex.getValue(id);
		if (task == null) {
			throw new ServiceNotFoundException("No such task: " + id);
		}

		return processQuery(query, task, taskIndex);
	}

	/**
	 * Process query with the given task index retrieved for the current project and the task from the query.
	 */
	protected abstract HttpResult processQuery(HttpQuery query, Task task, TaskIndex taskIndex)
			throws ServiceException, StorageException;

}
