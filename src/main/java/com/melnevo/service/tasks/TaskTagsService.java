package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;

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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Allows to retrieve tags that are used.
 */
@ASolmeRioService(id = "task-tags", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Allows to retrieve all used tags.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Set<String>", description = "Iterates over all tasks and returns the set of all tags.")
public class TaskTagsService extends SolmeRioServiceBase {

	/** Returns the set of all tags used by the tasks of the project. */
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Only GET is accepted; the call rejects other methods before the index is opened.
		query.checkMethod(EHttpMethod.GET);

		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);

		// All tasks of the project are read, with no filter or timestamp applied.
		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();
		return serializeObjectToHttp(getAllTags(tasks), query);
	}

	/**
	 * Returns the set of all tags that were used by the given tasks. Note that the result is not sorted.
	 */
	private static Set<String> getAllTags(List<Task> tasks) {
		Set<String> tags = new HashSet<>();
		for (Task task : tasks) {
			// Duplicate tags across tasks collapse into one entry, since the result is a set.
			tags.addAll(task.getTags());
		}
		return tags;
	}

}
