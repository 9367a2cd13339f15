package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index to store {@link CriticalEventShortWorkerLog}s related to each project. An index is only used to
 * decouple the index interface from the store interface.
 */
@Index(name = ProjectCriticalEventWorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectCriticalEventWorkerLogIndex
		extends LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog>
		implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "project-critical-event-worker-log";

	/** Constructor. */
	public ProjectCriticalEventWorkerLogIndex(IStore store) {
		super(store);
	}

	/**
	 * Inserts the given worker log into the index.
	 * 
	 * @param shortWorkerLog
	 *            the worker log, must not be null.
	 */
	public void insertWorkerLog(CriticalEventShortWorkerLog shortWorkerLog) throws StorageException {
		// The second argument of insertLog takes the DetailedWorkerLog type of this index; it is
		// null here, so only the short log is supplied for critical events.
		insertLog(shortWorkerLog, null);
	}

}
