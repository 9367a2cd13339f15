package com.melnevo.index.task;

import com.melnevo.core.mail.MailUtils;
import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.index.task.TaskNotificationOption.ETaskNotificationEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Sends the task notification mails: the users involved in a task (author,
 * assignee) get a mail about a change made by someone else if their
 * {@link TaskNotificationOption} asks for this kind of event.
 */
public final class TaskNotificationUtils {

	/** Not instantiable. */
	private TaskNotificationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Notifies the assignee of a newly created task. */
	public static void sendCreationNotification(Task task, ISolmeRioServiceInfo serviceInfo) {
		sendNotification(task, ETaskNotificationEvent.TASK_CREATE, Arrays.asList(task.getAssignee()), null,
				serviceInfo);
	}

	/** Notifies the author and the assignee of a task about a new comment. */
	public static void sendCommentNotification(Task task, String comment, ISolmeRioServiceInfo serviceInfo) {
		sendNotification(task, ETaskNotificationEvent.COMMENT_ADD, Arrays.asList(task.getAuthor(), task.getAssignee()),
				comment, serviceInfo);
	}

	/**
	 * Sends the mail about the event to those of the given users that want to be
	 * notified about it, leaving out the user who caused the event. Failures are
	 * logged, as a notification must not make the task change fail.
	 */
	private static void sendNotification(Task task, ETaskNotificationEvent event, List<String> usernames,
			String comment, ISolmeRioServiceInfo serviceInfo) {
		User actingUser = serviceInfo.getUser();
		SchemaAwareStorageSystem globalStorageSystem = serviceInfo.getGlobalStorageSystem();
		try {
			Set<String> recipients = determineRecipients(event, usernames, actingUser, globalStorageSystem);
			if (recipients.isEmpty()) {
				return;
			}
			String subject = "Melnevo task #" + task.getId() + " " + event.getSubjectTextSnippet() + ": "
					+ task.getSubject();
			MailUtils.createMailUtils(globalStorageSystem).sendHtmlMail(recipients, subject,
					createMailContent(task, event, comment, actingUser, serviceInfo.getProjectName()),
					globalStorageSystem);
		} catch (StorageException | MailUtils.MailException e) {
			serviceInfo.getLogger().error("Could not send task notification for task #" + task.getId() + ": "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Returns the mail addresses of the given users (other than the acting user)
	 * whose notification option contains the event.
	 */
	private static Set<String> determineRecipients(ETaskNotificationEvent event, List<String> usernames,
			User actingUser, SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class, null);
		UserOptionIndex optionIndex = globalStorageSystem.openGlobalIndex(UserOptionIndex.class, null);
		Set<String> recipients = new LinkedHashSet<>();
		for (String username : usernames) {
			if (StringUtils.isEmpty(username)
					|| (actingUser != null && username.equals(actingUser.getUsername()))) {
				continue;
			}
			User user = userIndex.getValue(username);
			if (user == null || StringUtils.isEmpty(user.getEmailAddress())) {
				continue;
			}
			TaskNotificationOption option = UserOptionRegistry.getInstance().getOption(username,
					TaskNotificationOption.OPTION_NAME, null, TaskNotificationOption.class, optionIndex);
			if (option != null && option.getTaskNotificationEvents().contains(event)) {
				recipients.add(user.getEmailAddress());
			}
		}
		return recipients;
	}

	/** Creates the HTML content of the notification mail. */
	private static String createMailContent(Task task, ETaskNotificationEvent event, String comment,
			User actingUser, String projectName) {
		StringWriter mailContent = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(mailContent), null);

		writer.addClosedTextElement(EHTMLElement.H4, "Task #" + task.getId() + ": " + task.getSubject());
		writer.openElement(EHTMLElement.P);
		String actor = "unknown user";
		if (actingUser != null) {
			actor = actingUser.getFullName() + " (" + actingUser.getUsername() + ")";
		}
		writer.addText(event.getBodyTextSnippet() + actor);
		if (!StringUtils.isEmpty(projectName)) {
			writer.addClosedElement(EHTMLElement.BR);
			writer.addText("Project: " + projectName);
		}
		writer.closeElement(EHTMLElement.P);

		if (comment != null) {
			writer.addClosedTextElement(EHTMLElement.P, comment);
		} else if (!StringUtils.isEmpty(task.getDescription())) {
			writer.addClosedTextElement(EHTMLElement.P, task.getDescription());
		}

		writer.close();
		return mailContent.toString();
	}
}
