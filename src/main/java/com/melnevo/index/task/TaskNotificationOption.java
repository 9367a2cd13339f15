/*
 * Holds a user's three email notification switches for task events, each false by default and
 * serialized under its own JSON name. getTaskNotificationEvents turns the switches that are on
 * into a set of ETaskNotificationEvent constants. Each constant carries two text pieces, one for
 * the mail subject and one for the mail body.
 */
package com.melnevo.index.task;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * Options that determine which emails you get as a user about task changes.
 */
public class TaskNotificationOption implements IOption {

	private static final long serialVersionUID = 1L;
	public static final String OPTION_NAME = "tasks.mail.notifications";
	public static final String OPTION_DESCRIPTION = "Task Notification Settings";

	@JsonProperty("notifyOnTaskCreation")
	@OptionFieldDescription(description = "Send me an email, if a task was created with me as assignee.")
	public boolean notifyOnTaskCreation = false;

	@JsonProperty("notifyOnTaskChange")
	@OptionFieldDescription(description = "Send me an email, if a task has changed and I am either assignee or author.")
	public boolean notifyOnTaskChange = false;

	@JsonProperty("notifyOnCommentAdd")
	@OptionFieldDescription(description = "Send me an email, if a comment was added to a task, where I am either assignee or author.")
	public boolean notifyOnCommentAdd = false;

	@Override
	public String validate() {
		// Returns null for every combination of the three flags; no field is inspected.
		return null;
	}

	/**
	 * Each constant's first argument is the verb piece for the subject, such as "updated" for
	 * TASK_CHANGE. Its second argument is the body prefix, such as "Comment from " for
	 * COMMENT_ADD.
	 */
	public enum ETaskNotificationEvent {
		TASK_CREATE("created", "Created by "), TASK_CHANGE("updated", "Updated by "),
		COMMENT_ADD("commented on", "Comment from ");

		@JsonProperty("subjectTextSnippet")
		private final String subjectTextSnippet;

		@JsonProperty("bodyTextSnippet")
		private final String bodyTextSnippet;

		private ETaskNotificationEvent(String subjectTextSnippet, String bodyTextSnippet) {
			this.subjectTextSnippet = subjectTextSnippet;
			this.bodyTextSnippet = bodyTextSnippet;
		}

		public String getSubjectTextSnippet() {
			return subjectTextSnippet;
		}

		/**
		 * returns a snippet for the email body describing who made the change by which
		 * the task notification was created.
		 */
		public String getBodyTextSnippet() {
			return bodyTextSnippet;
		}
	};

	/**
	 * Returns the set of {@link ETaskNotificationEvent}s that the user wants to be
	 * notified for.
	 */
	public EnumSet<ETaskNotificationEvent> getTaskNotificationEvents() {
		// Starts empty, so a user with all flags false gets an empty set. Each true flag adds its
		// event independently; for example, only notifyOnCommentAdd set yields just COMMENT_ADD.
		EnumSet<ETaskNotificationEvent> result = EnumSet.noneOf(ETaskNotificationEvent.class);
		if (notifyOnTaskCreation) {
			result.add(ETaskNotificationEvent.TASK_CREATE);
		}
		if (notifyOnTaskChange) {
			result.add(ETaskNotificationEvent.TASK_CHANGE);
		}
		if (notifyOnCommentAdd) {
			result.add(ETaskNotificationEvent.COMMENT_ADD);
		}
		return result;
	}

}
