package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index storing the critical events for worker logs in a compressed form.
 */

@Index(name = CriticalEventWorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class CriticalEventWorkerLogIndex extends LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog> implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "critical-event-worker-log";

	/** Constructor */
	public CriticalEventWorkerLogIndex(IStore store) {
		super(store);
	}

	/** Inserts the given short worker log without a detailed log. */
	public void insertWorkerLog(CriticalEventShortWorkerLog shortWorkerLog) throws StorageException {
		// Critical events carry no detailed log, so null is stored as the detailed part.
		insertLog(shortWorkerLog, null);
	}

}
