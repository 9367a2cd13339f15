/*
 * Gives the global-scope detailed service log service its index by choosing between the global
 * service log index and one project's service log index. The inherited shouldGetGlobalIndex check
 * on the project value decides which one DetailedLogServiceBase reads from.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.index.ServiceLogIndex;

/**
 * This service provides access to the service detailed log.
 */
@ASolmeRioService(id = "service-detailed-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "This service provides access to entries of the detailed service log.")
public class ServiceDetailedLogService extends
		DetailedLogServiceBase<DetailedServiceLog> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexBase<? extends ShortLogEntryBase, DetailedServiceLog> getIndex(
			String project) throws StorageException {
		// The choice rests entirely on the inherited check; when it holds, the project value plays
		// no further part in the lookup.
		if (shouldGetGlobalIndex(project)) {
			return openGlobalIndex(ServiceLogIndex.class, null);
		}
		// Otherwise the lookup goes through the given project's storage instead of the global one,
		// so project must name something getProjectStorage can resolve.
		return getProjectStorage(project).openProjectIndex(
				ProjectServiceLogIndex.class, null);
	}

}
