/*
 * Answers a GET request for a project by loading every task from the project's task index and
 * returning the tags those tasks use, serialized into the HTTP result.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskUtils;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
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
 * Service that retrieves all tags used by the tasks in the task index.
 */
@ASolmeRioService(id = "task-tags", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows to retrieve all used tags.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Set<String>", description = "Iterates over all "
		+ "tasks and returns the set of all tags.")
public class TaskTagsService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		query.checkMethod(EHttpMethod.GET);
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);

		// Keeps the second list of the index entries, typed here as the tasks; no filter
		// parameters from the query apply, so every stored task contributes its tags.
		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();
		// TaskUtils.getAllTags gathers the tags of these tasks, and the query is passed on so
		// serializeObjectToHttp can build the response for it.
		return serializeObjectToHttp(TaskUtils.getAllTags(tasks), query);
	}
}
