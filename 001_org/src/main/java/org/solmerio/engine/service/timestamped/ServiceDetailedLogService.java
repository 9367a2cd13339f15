/*
 * Binds the detailed-log lookup of DetailedLogServiceBase to the global "service-log" index,
 * opened as a ServiceLogIndex. Timestamp parsing, lookup and serialization all come from the base
 * class.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.index.DetailedServiceLog;
import org.solmerio.engine.service.index.ServiceLogIndex;

/**
 * Provides access to the detailed service log.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "This service provides access to entries of the "
		+ "detailed service log.")
public class ServiceDetailedLogService extends DetailedLogServiceBase<DetailedServiceLog> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexBase<? extends ShortLogEntryBase, DetailedServiceLog> getIndex()
			throws StorageException {
		// Uses the same index name as ServiceShortLogService, so the short and detailed service
		// log services read one index.
		return openIndexGlobal("service-log", ServiceLogIndex.class, null);
	}
}
