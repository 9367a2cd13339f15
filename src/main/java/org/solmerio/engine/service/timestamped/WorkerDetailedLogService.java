/*
 * Gives the global-scope detailed worker log service its index by choosing between the global
 * worker log index and one project's worker log index. The inherited shouldGetGlobalIndex check on
 * the project value decides which one DetailedLogServiceBase reads from.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

/**
 * This service provides access to the detailed worker log.
 */
@ASolmeRioService(id = "worker-detailed-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "This service provides access to entries of the detailed worker log.")
public class WorkerDetailedLogService extends
		DetailedLogServiceBase<DetailedWorkerLog> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexBase<? extends ShortLogEntryBase,DetailedWorkerLog> getIndex(
			String project) throws StorageException {
		if (shouldGetGlobalIndex(project)) {
			// The raw LogIndexBase cast lets the global worker index be returned as the declared
			// type; its generic arguments are not checked at runtime.
			return (LogIndexBase) openGlobalIndex(WorkerLogIndex.class, null);
		}
		// Otherwise the lookup goes through the given project's storage, so project must name
		// something getProjectStorage can resolve.
		return getProjectStorage(project).openProjectIndex(
				ProjectWorkerLogIndex.class, null);
	}

}
