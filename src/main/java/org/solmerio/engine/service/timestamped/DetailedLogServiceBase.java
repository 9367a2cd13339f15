package org.solmerio.engine.service.timestamped;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** This service provides access to entries of a detailed log service. */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Detailed log entry or error messages thereof", description = "If the target is suffixed with "
		+ DetailedLogServiceBase.ERROR_MESSAGES + " then the fatal and error messages of the log entry from the "
		+ "given timestamp are returned. Otherwise, the entire detailed log entry is returned.")
public abstract class DetailedLogServiceBase<DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends SolmeRioServiceBase {

	/**
	 * Target suffix to indicate that error message should be returned instead
	 * of the full detailed logs.
	 */
	public static final String ERROR_MESSAGES = "error-messages/";

	/**
	 * Target suffix to indicate that warning message should be returned
	 * instead of the full detailed logs.
	 */
	public static final String WARNING_MESSAGES = "warning-messages/";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before any parsing, so requests without the right are rejected
		// even when the target is malformed.
		getPermissions().checkViewSystemStatus();

		// A leading slash is removed so that the prefix checks below work for both
		// "/error-messages/..." and "error-messages/...".
		String target = StringUtils.stripPrefix(query.getTarget(), "/");
		String projectId = query.getStringParameter("project", "");
		// The error prefix is checked first; the rest of the target after it must be the
		// timestamp.
		if (target.startsWith(ERROR_MESSAGES)) {
			return processQueryForErrorMessages(target, projectId);
		}
		if (target.startsWith(WARNING_MESSAGES)) {
			return processQueryForWarningMessages(target, projectId);
		}
		// Anything without a known prefix is treated as a bare timestamp target.
		return processQueryForFullEntry(query, projectId);
	}

	/**
	 * Tries to find the {@link DetailedLogEntryBase} specified by the timestamp
	 * and all log entries with levels fatal and error. If the log with the
	 * given timestamp does not exist, a {@link ServiceNotFoundException} is
	 * raised to indicate this.
	 */
	private HttpResult processQueryForErrorMessages(String target, String projectId)
			throws ServiceException, StorageException {
		// With the error prefix, a non-numeric timestamp raises NumberFormatException uncaught,
		// unlike the full-entry path.
		LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> index = getIndex(projectId);

		DETAILED_LOG_ENTRY detailedLogEntry = getDetailedLogEntry(index, StringUtils.stripPrefix(target, ERROR_MESSAGES));
		// Keeps only ERROR and FATAL events, in their logged order.
		List<String> errorMessages = CollectionUtils.filterAndMap(detailedLogEntry.getLoggingEvents(),
				event -> event.getLevel() == ELogLevel.ERROR || event.getLevel() == ELogLevel.FATAL,
				LoggingEventTransport::toString);

		// Produces one line per event; an entry with no matching events gives an empty text.
		return createTextResult(StringUtils.concat(errorMessages, "\n"));
	}

	/**
	 * Tries to find the {@link DetailedLogEntryBase} specified by the timestamp
	 * and all log entries with levels fatal, error and warning. If the log with
	 * the given timestamp does not exist, a {@link ServiceNotFoundException} is
	 * raised to indicate this.
	 */
	private HttpResult processQueryForWarningMessages(String target, String projectId)
			throws ServiceException, StorageException {
		LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> index = getIndex(projectId);

		DETAILED_LOG_ENTRY detailedLogEntry = getDetailedLogEntry(index, StringUtils.stripPrefix(target, WARNING_MESSAGES));
		// Warnings are included in addition to errors and fatals.
		List<String> errorMessages = CollectionUtils.filterAndMap(detailedLogEntry.getLoggingEvents(),
				event -> event.getLevel() == ELogLevel.WARN || event.getLevel() == ELogLevel.ERROR
						|| event.getLevel() == ELogLevel.FATAL,
				LoggingEventTransport::toString);

		return createTextResult(StringUtils.concat(errorMessages, "\n"));
	}

	/**
	 * Tries to find the {@link DetailedLogEntryBase} specified by the timestamp.
	 * If the timestamp is invalid or the log with the given timestamp does not
	 * exist, a {@link ServiceNotFoundException} is raised to indicate this.
	 */
	private HttpResult processQueryForFullEntry(HttpQuery query, String projectId)
			throws ServiceException, StorageException {
		// The index is opened before the timestamp is parsed, so storage errors come before format
		// errors.
		LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> index = getIndex(projectId);

		try {
			// The raw target is passed here; getDetailedLogEntry strips the slashes itself.
			DETAILED_LOG_ENTRY logDetails = getDetailedLogEntry(index, query.getTarget());
			return serializeObjectToHttp(logDetails, query);
		} catch (NumberFormatException e) {
			// A malformed timestamp is reported as not found rather than as a server error.
			throw new ServiceNotFoundException("Invalid timestamp provided as parameter!");
		}
	}

	/**
	 * Returns the {@link DetailedLogEntryBase} specified by the timestamp. If
	 * no such entry exists, throws a {@link ServiceNotFoundException}.
	 */
	protected DETAILED_LOG_ENTRY getDetailedLogEntry(
			LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> index, String target)
					throws StorageException, ServiceNotFoundException {
		// Both a leading and a trailing slash are stripped, so "/1500/" parses as 1500; any other
		// text throws NumberFormatException.
		long timestamp = Long.parseLong(StringUtils.stripSuffix(StringUtils.stripPrefix(target, "/"), "/"));
		// A missing entry, signalled by a null result, becomes a ServiceNotFoundException.
		return Optional.ofNullable(index.getDetailedLog(timestamp))
				.orElseThrow(() -> new ServiceNotFoundException(
						"Tried to load a detailed log that does not exist for timestamp " + timestamp));
	}

	/** Returns the relevant index for the given project */
	protected abstract LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> getIndex(String project)
			throws StorageException;

	/** Returns true if the global index should be returned */
	protected boolean shouldGetGlobalIndex(String project) {
		// Both null or empty and the maintenance marker map to the global index.
		return StringUtils.isEmpty(project) || "##maintenance##".equals(project);
	}

	/** Returns the storage system for the given project. */
	protected SchemaAwareStorageSystem getProjectStorage(String project) throws StorageException {
		return IndexUtils.openProjectStorageSystem(info.getRootStorageSystemProvider(), project);
	}
}
