/*
 * Gives ShortLogServiceBase a filtered view of the global "worker-log" index. The getIndex method
 * opens the index and wraps it in an anonymous FilteredLogIndexWrapperBase that keeps entries at
 * or above minLogLevel. When a project is set, the wrapper also applies the worker project
 * predicate.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.lib.commons.predicate.IPredicate;

/**
 * Allows access to the short worker log.
 */
@ASolmeRioServiceDoc(description = "This service provides access to entries of the "
		+ "short worker log.")
public class WorkerShortLogService extends ShortLogServiceBase<ShortWorkerLog> {

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected FilteredLogIndexWrapperBase<? extends ShortWorkerLog, ? extends TimestampedObjectBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		// This index is opened on every call to getIndex; the result is not cached.
		WorkerLogIndex logIndex = openIndexGlobal("worker-log",
				WorkerLogIndex.class, null);

		// The cast to raw LogIndexBase lets the WorkerLogIndex be passed where
		// LogIndexBase<ShortWorkerLog, DetailedWorkerLog> is expected. The method's annotation
		// silences the resulting warnings, so the entry types are not checked at compile time. The
		// constructor rejects any minLogLevel other than INFO, WARN or ERROR.
		FilteredLogIndexWrapperBase<ShortWorkerLog, DetailedWorkerLog> wrapper = new FilteredLogIndexWrapperBase<ShortWorkerLog, DetailedWorkerLog>(
				(LogIndexBase) logIndex, minLogLevel, project) {

			/** {@inheritDoc} */
			@Override
			public IPredicate<ShortWorkerLog> getFilterPredicate() {
				// Called by the wrapper only when project is non-null, and it keeps the entries
				// this predicate accepts.
				return LogServiceUtils.getWorkerLogProjectFilterPredicate(project);
			}
		};
		return wrapper;
	}
}
