/*
 * Serves one detailed log entry, looked up by a timestamp taken from the request target. The
 * process method checks system status, gets the index from the subclass's getIndex, parses the
 * target as a long and asks the index for that entry, then serializes it to the response. A target
 * that is not a number and a timestamp with no entry both end in ServiceNotFoundException.
 * Subclasses only choose which log index is read.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for {@link ISolmeRioService}s that provide access to detailed logs.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
public abstract class DetailedLogServiceBase<DETAILED_LOG_ENTRY extends TimestampedObjectBase>
		extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before the index is opened, so a failed status check stops the request before any
		// storage access.
		getPermissions().checkSystemStatus();

		// Opened outside the try, so a StorageException from getIndex propagates unchanged and is
		// not turned into a not-found error.
		LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> index = getIndex();

		try {

			// Example: target "/1500" becomes "1500" and then 1500L; "/abc" or "/15/x" throws
			// NumberFormatException, which the catch below handles.
			long timestamp = Long.parseLong(StringUtils.stripPrefix(query.getTarget(), "/"));
			DETAILED_LOG_ENTRY logDetails = index.getDetailedLog(timestamp);

			// A null result means the index holds no detailed entry for this exact timestamp.
			if (logDetails == null) {
				throw new ServiceNotFoundException(
						"Tried to load a detailed log that does not exists for timestamp "
								+ timestamp);
			}

			return serializeObjectToHttp(logDetails, query);

		} catch (NumberFormatException e) {
			// Parse failures are reported as not found rather than as a server error.
			throw new ServiceNotFoundException("Invalid timestamp provided as parameter!");
		}

	}

	/**
	 * Return the {@link LogIndexBase} that the detailed log service should work on.
	 */
	protected abstract LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> getIndex()
			throws StorageException;
}
