/*
 * Binds the detailed-log lookup of DetailedLogServiceBase to the global "worker-log" index, opened
 * as a WorkerLogIndex. Timestamp parsing, lookup and serialization all come from the base class.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;

/** Provides access to the detailed worker log. */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "This service provides access to entries of the "
		+ "detailed worker log.")
public class WorkerDetailedLogService extends DetailedLogServiceBase<DetailedWorkerLog> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexBase<? extends ShortLogEntryBase, DetailedWorkerLog> getIndex()
			throws StorageException {
		// Uses the same index name as WorkerShortLogService, so the short and detailed worker log
		// services read one index.
		return openIndexGlobal("worker-log", WorkerLogIndex.class, null);
	}
}
