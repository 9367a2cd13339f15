/*
 * Gives ShortLogServiceBase a filtered view of the global "service-log" index. The getIndex method
 * opens the index and wraps it in an anonymous FilteredLogIndexWrapperBase. That wrapper keeps
 * only entries at or above minLogLevel, and when a project is given it also applies the project
 * predicate.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.index.DetailedServiceLog;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.index.ShortServiceLog;
import org.solmerio.lib.commons.predicate.IPredicate;

/**
 * Provides access to the shortened service log.
 */
@ASolmeRioServiceDoc(description = "This service provides access to entries of the "
		+ "short service log.")
public class ServiceShortLogService extends ShortLogServiceBase<ShortServiceLog> {

	/** {@inheritDoc} */
	@Override
	protected FilteredLogIndexWrapperBase<? extends ShortServiceLog, ? extends TimestampedObjectBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		ServiceLogIndex logIndex = openIndexGlobal("service-log",
				ServiceLogIndex.class, null);

		// A new wrapper is built on each call. Its constructor throws IllegalArgumentException
		// unless minLogLevel is INFO, WARN or ERROR.
		return new FilteredLogIndexWrapperBase<ShortServiceLog, DetailedServiceLog>(logIndex,
				minLogLevel, project) {

			/** {@inheritDoc} */
			@Override
			public IPredicate<ShortServiceLog> getFilterPredicate() {
				// The wrapper calls this only when project is non-null. The project used here
				// holds the same value that was passed to the constructor.
				return LogServiceUtils.getServiceLogProjectFilterPredicate(project);
			}
		};
	}
}
