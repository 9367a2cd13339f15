/*
 * Adds the request payload as a comment to the task that processQuery receives with its index. A
 * non-empty text is added under the current user's name, the task's update time is set to the same
 * instant, the task is written back to the index and a comment notification is sent. The reply is
 * a success result whether or not a comment was added.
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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service allows to comment a work item by its ID.
 */
@ASolmeRioService(id = "comment-task", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows to comment a task")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'.", description = "Adds a comment to the task specified by its id after the slash. The comment content is expected as payload.")
public class TaskCommentService extends TaskServiceBase {

	/** {@inheritDoc} */
	@Override
	protected HttpResult processQuery(HttpQuery query, Task task, TaskIndex taskIndex)
			throws ServiceException, StorageException {
		String comment = parseObjectFromHttp(query, String.class);

		// An empty payload skips storing and notifying but still falls through to the success
		// result.
		if (!StringUtils.isEmpty(comment)) {
			addCommentToTask(comment, task, taskIndex);
		}

		return createSuccessResult();
	}

	/**
	 * Adds a comment to the given task, stores the task and sends a comment
	 * notification.
	 */
	private void addCommentToTask(String comment, Task task, TaskIndex taskIndex) throws StorageException {
		// One timestamp serves both the comment and the task's updated time, so the two match
		// exactly.
		long now = DateUtils.getNow().getTime();
		task.addComment(getUser().getUsername(), now, comment, false);
		task.setUpdated(now);
		// Storing comes before the notification, so a StorageException thrown here propagates and
		// no notification is sent for an unsaved comment.
		taskIndex.setTask(task.getId(), task);

		TaskNotificationUtils.sendCommentNotification(task, comment, getServiceInfo());
	}

}
