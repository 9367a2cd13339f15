package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index containing all worker logs from all projects. Detailed logs are
 * stored in separate project indices, only short logs are stored here.
 */
@Index(name = "worker-log", options = EStorageOption.COMPRESSED)
public class WorkerLogIndex extends
		LogIndexBase<ShortWorkerLog, DetailedWorkerLog> implements
		IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "worker-log";

	/** Constructor. */
	public WorkerLogIndex(IStore store) {
		super(store);
	}

	/**
	 * Inserts a worker log into the index. {@link DetailedWorkerLog} might be
	 * <code>null</code>.
	 */
	public void insertWorkerLog(ShortWorkerLog shortWorkerLog,
			DetailedWorkerLog detailedLog) throws StorageException {
		// The detailed log is forwarded unchanged. By this method's contract it may be null, in
		// which case only the short log is given.
		insertLog(shortWorkerLog, detailedLog);
	}
}
