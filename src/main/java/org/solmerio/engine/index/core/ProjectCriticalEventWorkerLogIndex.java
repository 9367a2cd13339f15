package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Worker log storage for worker log created during a critical event. Contains
 * both short and detailed logs.
 * 
 */
@Index(name = "project-critical-event-worker-log", options = { EStorageOption.COMPRESSED })
public class ProjectCriticalEventWorkerLogIndex
		extends LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog>
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "project-critical-event-worker-log";

	/** Constructor. @see SerializationBasedValueIndexBase */
	public ProjectCriticalEventWorkerLogIndex(IStore store) {
		super(store);
	}

	/**
	 * Insert a critical event short worker log without detailed log.
	 */
	public void insertWorkerLog(
			CriticalEventShortWorkerLog shortWorkerLog) throws StorageException {
		// The detailed part is always null here. Entries inserted through this method hold only
		// the short log, although the index type allows a detailed one.
		insertLog(shortWorkerLog, null);
	}

}
