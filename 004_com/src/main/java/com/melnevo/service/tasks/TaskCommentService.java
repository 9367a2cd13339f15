/*
 * Handles a PUT request that adds a comment to a task: the payload is parsed as a string, rejected
 * if empty, then appended to the task under the current user's name with the current time. The
 * changed task is written back to the task index, a notification is sent, and the created comment
 * is serialized as the response. The task and index arrive already prepared from TaskServiceBase.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskNotificationUtils;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows to comment a task
 */
@ASolmeRioService(id = "comment-task", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows to comment a task")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.PUT, returnValue = "The created comment as type Task.Comment",
		description = "Adds a comment to the task specified by its id after the slash. The comment content is expected as payload."
)
public class TaskCommentService extends TaskServiceBase {

	@Override
	protected HttpResult processQuery(HttpQuery query, Task task, TaskIndex taskIndex)
			throws ServiceException, StorageException {
		String comment = parseObjectFromHttp(query, String.class);
		// An empty payload is rejected before the task is touched, so nothing is stored or
		// notified.
		if (StringUtils.isEmpty(comment)) {
			throw new BadRequestException("Comment content may not be empty");
		}
		return serializeObjectToHttp(addCommentToTask(comment, task, taskIndex), query);
	}

	private Task.Comment addCommentToTask(String content, Task task,
			TaskIndex taskIndex) throws StorageException {
		long now = DateUtils.getNow().getTime();

		Task.Comment comment = task.addComment(getUser().getUsername(), now, content, false);
		// addComment changes only the in-memory task; storing it under its id makes the comment
		// persist, and because this runs first, a failing store throws before any notification
		// goes out.
		taskIndex.setTask(task.getId(), task);

		TaskNotificationUtils.sendCommentNotification(task, content, getServiceInfo());
		return comment;
	}
}
