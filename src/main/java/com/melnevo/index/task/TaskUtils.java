package com.melnevo.index.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.shared.data.ETaskResolution;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Utility methods for {@link Task}s: filtering, collecting tags and documenting changes as change comments.
 */
public final class TaskUtils {

	/** Utility class. */
	private TaskUtils() {
	}

	/** Returns the tasks that have one of the given statuses, in their original order. */
	public static List<Task> filterTasksByStatus(List<Task> tasks, Set<ETaskStatus> statuses) {
		List<Task> result = new ArrayList<>();
		for (Task task : tasks) {
			if (statuses.contains(task.getStatus())) {
				result.add(task);
			}
		}
		return result;
	}

	/** Returns all tags used by the given tasks, sorted and without duplicates. */
	public static Set<String> getAllTags(List<Task> tasks) {
		Set<String> tags = new TreeSet<>();
		for (Task task : tasks) {
			if (task.getTags() != null) {
				tags.addAll(task.getTags());
			}
		}
		return tags;
	}

	/**
	 * Documents the changes of an updated task compared to its stored version: a change comment lists the changed
	 * fields, and the update time and user are set. A status change also sets the time of the last status update.
	 */
	public static void documentChanges(Task task, Task existingTask, ISolmeRioServiceInfo serviceInfo) {
		long now = DateUtils.getNow().getTime();
		String user = serviceInfo.getUser().getUsername();
		List<String> changes = new ArrayList<>();
		addChange(changes, "subject", existingTask.getSubject(), task.getSubject());
		addChange(changes, "description", existingTask.getDescription(), task.getDescription());
		addChange(changes, "assignee", existingTask.getAssignee(), task.getAssignee());
		addChange(changes, "status", readableName(existingTask.getStatus()), readableName(task.getStatus()));
		addChange(changes, "resolution", readableName(existingTask.getResolution()),
				readableName(task.getResolution()));
		if (!Objects.equals(new TreeSet<>(nullToEmpty(existingTask.getTags())),
				new TreeSet<>(nullToEmpty(task.getTags())))) {
			changes.add("Changed tags to " + String.join(", ", nullToEmpty(task.getTags())));
		}
		if (!Objects.equals(nullToEmpty(existingTask.getFindingIds()), nullToEmpty(task.getFindingIds()))) {
			changes.add("Changed findings");
		}

		task.setUpdated(now);
		task.setUpdatedBy(user);
		if (task.getStatus() != existingTask.getStatus()) {
			task.setLastStatusUpdate(now);
		} else {
			task.setLastStatusUpdate(existingTask.getLastStatusUpdate());
		}
		if (!changes.isEmpty()) {
			task.addComment(user, now, String.join("\n", changes), true);
		}
	}

	/**
	 * Documents a status change of the task (which still holds its old status and resolution): a change comment
	 * names the old and new status and resolution, and the update and status update times and the updating user are
	 * set. Nothing is documented if neither the status nor the resolution changes.
	 */
	public static void documentStatusChange(ETaskStatus newStatus, ETaskResolution newResolution, Task task,
			ISolmeRioServiceInfo serviceInfo) {
		List<String> changes = new ArrayList<>();
		addChange(changes, "status", readableName(task.getStatus()), readableName(newStatus));
		addChange(changes, "resolution", readableName(task.getResolution()), readableName(newResolution));
		if (changes.isEmpty()) {
			return;
		}
		long now = DateUtils.getNow().getTime();
		String user = serviceInfo.getUser().getUsername();
		task.setUpdated(now);
		task.setUpdatedBy(user);
		if (newStatus != task.getStatus()) {
			task.setLastStatusUpdate(now);
		}
		task.addComment(user, now, String.join("\n", changes), true);
	}

	/** Adds a description of the change of the field to the list if the value changed. */
	private static void addChange(List<String> changes, String fieldName, String oldValue, String newValue) {
		if (Objects.equals(oldValue, newValue)) {
			return;
		}
		changes.add("Changed " + fieldName + " from '" + Objects.toString(oldValue, "") + "' to '"
				+ Objects.toString(newValue, "") + "'");
	}

	/** Returns the readable name of the status, or null. */
	private static String readableName(ETaskStatus status) {
		if (status == null) {
			return null;
		}
		return status.getReadableName();
	}

	/** Returns the readable name of the resolution, or null. */
	private static String readableName(ETaskResolution resolution) {
		if (resolution == null) {
			return null;
		}
		return resolution.getReadableName();
	}

	/** Returns the list or an empty list for null. */
	private static List<String> nullToEmpty(List<String> list) {
		if (list == null) {
			return new ArrayList<>();
		}
		return list;
	}
}
