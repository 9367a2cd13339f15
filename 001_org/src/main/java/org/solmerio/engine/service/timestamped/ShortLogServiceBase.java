/*
 * Serves short log entries over HTTP, filtered by minimum severity and project. process() reads
 * both values from the query into fields, then either clears the whole log index on DELETE or
 * hands GET parsing to the timestamped query base. That base calls getIndex() back, which builds
 * the filtered view from those fields, so they must be set before any index access.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Base class for {@link ISolmeRioService}s that provide access to short logs.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "min-severity", description = "The required severity of the returned messages (info, warn, error)."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "project", required = false, description = "The project to "
				+ "retrieve the log entries for. May be empty or 'All Projects' to "
				+ "retrieve all projects.") })
@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string success", description = "Deletes all entries in log index.")
public abstract class ShortLogServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase>
		extends TimestampedIndexQueryServiceBase<SHORT_LOG_ENTRY> {

	/** The minimum log level of the returned entries. */
	protected ELogLevel minLogLevel = ELogLevel.INFO;

	/** The project to filter the entries for. */
	private String project = null;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		checkPreconditionsAndPermissions(query);

		// The wrapper built from this level rejects anything but info, warn or error with
		// IllegalArgumentException.
		minLogLevel = LogServiceUtils.getMinLogLevel(query);
		project = LogServiceUtils.getProject(query);

		// DELETE is handled here because the superclass process rejects every method other than
		// GET.
		if (query.getMethod() == EHttpMethod.DELETE) {
			getPermissions().checkAccessAdministrativeServices();
			// The wrapper's filters do not apply here: deleteAllEntries clears the entire
			// underlying index, whatever the level or project.
			getIndex().deleteAllEntries();
			return SUCCESS;
		}

		// For GET this runs checkPreconditionsAndPermissions a second time before parsing the
		// target.
		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query)
			throws StorageException, ServicePermissions.UnauthorizedException {
		// Only the system status is checked, so reading logs needs no admin rights; DELETE adds
		// its own check in process.
		getPermissions().checkSystemStatus();
	}

	/** {@inheritDoc} */
	@Override
	protected FilteredLogIndexWrapperBase<? extends SHORT_LOG_ENTRY, ? extends TimestampedObjectBase> getIndex()
			throws StorageException {
		// Reads the per-request values stored by process.
		return getIndex(minLogLevel, project);
	}

	/**
	 * Return the {@link FilteredLogIndexWrapperBase} that the short log service should work on.
	 */
	protected abstract FilteredLogIndexWrapperBase<? extends SHORT_LOG_ENTRY, ? extends TimestampedObjectBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException;
}
