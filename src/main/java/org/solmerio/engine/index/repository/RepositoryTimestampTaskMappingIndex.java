package org.solmerio.engine.index.repository;

import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index that maps a changes from a version control system (like SVN) to a
 * certain task in a project management tool (like Jira).
 */
public class RepositoryTimestampTaskMappingIndex extends RepositoryTimestampMappingIndexBase {

	/** The index name. */
	public static final String INDEX_NAME = "repository-timestamp-by-task";

	/** Prefix for keys of task records. */
	private static final String TASK_KEY_PREFIX = "a";

	/** Public constructor. */
	public RepositoryTimestampTaskMappingIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected String getGroupIdPrefix() {
		// "a" keeps task keys apart from the "t" timestamp keys and from the issue prefix "i".
		return TASK_KEY_PREFIX;
	}

	/** Obtains all timestamps for a given task. */
	public List<Long> getTimestampsForTask(String task) throws StorageException {
		// An unknown task yields an empty list.
		return getTimestampsForGroupId(task);
	}

	/** Obtains all tasks for a given timestamp. */
	public List<String> getTasksForTimestamp(long timestamp) throws StorageException {
		// The result holds the tasks of this one timestamp.
		return getGroupIdsForTimestamp(timestamp);
	}

	/** Obtains all tasks for given timestamps. */
	public List<List<String>> getTasksForTimestamps(List<Long> timestamps) throws StorageException {
		// The result list is parallel to the given timestamps.
		return getGroupIdsForTimestamps(timestamps);
	}
}
