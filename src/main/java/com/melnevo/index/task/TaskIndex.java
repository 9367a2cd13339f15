/*
 * Stores Task objects in a project index under the decimal string of their numeric id and reads
 * them back filtered by status. setTask writes one entry through the base class's setValue, and
 * getOpenTasks loads every stored entry and keeps only the OPEN ones.
 */
package com.melnevo.index.task;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * The task index contains the currently available tasks.
 */
@Index(name = TaskIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP })
public class TaskIndex extends SerializationBasedValueIndexBase<Task> implements IProjectIndex {

	/** The index name */
	public static final String INDEX_NAME = "tasks";

	public TaskIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the task under the given id.
	 */
	public void setTask(int id, Task task) throws StorageException {
		// Ids of zero and above pass, so id 0 is stored under key "0"; a negative id fails the
		// assertion before anything is written.
		CCSMAssert.isTrue(id >= 0, "id must be positive");
		setValue(String.valueOf(id), task);
	}

	public List<Task> getOpenTasks() throws StorageException {
		// extractSecondList keeps the second element of each stored entry, the Task, and drops the
		// string id keys.
		List<Task> allTasks = getAllEntries().extractSecondList();
		List<Task> openTasks = TaskUtils.filterTasksByStatus(allTasks, EnumSet.of(ETaskStatus.OPEN));
		return openTasks;
	}

}
