package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** An index holding all worker run logs of one project. */
@Index(name = "project-worker-log", options = { EStorageOption.COMPRESSED })
public class ProjectWorkerLogIndex
		extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog>
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "project-worker-log";

	/** Constructor. @see SerializationBasedValueIndexBase */
	public ProjectWorkerLogIndex(IStore store) {
		super(store);
	}

	/** Inserts a worker log into the index. */
	public void insertWorkerLog(ShortWorkerLog shortWorkerLog,
			DetailedWorkerLog detailedLog) throws StorageException {
		// Unlike the critical-event worker index, the detailed log is passed through here along
		// with the short one.
		insertLog(shortWorkerLog, detailedLog);
	}

}
