/*
 * Chooses the index from which the inherited detailed-log lookup reads critical event entries. If
 * the project is empty or the maintenance marker, it uses the one global critical event index.
 * Otherwise it opens that project's own critical event log index from the project's storage. The
 * base class then parses the timestamp from the target and loads the entry from the returned
 * index.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectCriticalEventLogIndex;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.index.CriticalEventLogIndex;

/** This service provides access to entries of the detailed critical event service log. */
@ASolmeRioService(id = "detailed-critical-event-log", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "This service provides access to entries of the detailed critical event service log.")
public class CriticalEventDetailedLogService extends DetailedLogServiceBase<DetailedServiceLog> {
	/** {@inheritDoc} */
	@Override
	protected LogIndexBase<? extends ShortLogEntryBase, DetailedServiceLog> getIndex(String project)
			throws StorageException {
		// The base class defaults a missing project parameter to an empty string, so requests
		// without a project also reach the global index.
		if (shouldGetGlobalIndex(project)) {
			return openGlobalIndex(CriticalEventLogIndex.class, null);
		}

		// Any other value is taken as a project id, and that project's storage system is opened
		// first.
		return getProjectStorage(project).openProjectIndex(ProjectCriticalEventLogIndex.class, null);
	}
}
