/*
 * Exposes the global service log over REST: short listings, a detailed entry by timestamp,
 * per-level frequencies, plain-text downloads and deletion. Every endpoint builds a fresh
 * LogIndexesWrapper through openServiceLogIndexes with INFO, WARN or ERROR as the minimal level,
 * then either hands it to a LogServiceUtils helper or calls it directly. The root storage provider
 * is reached through getServiceInfo(), and init sets the inherited info field.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/**
 * REST API for accessing the global service log.
 */
@Path("api/logs/service")
public class ServiceLogGlobalLogService extends ApiBase
		implements GlobalLogServiceApi<ShortServiceLog, DetailedServiceLog> {

	/** The base name of the filename for download. */
	/* package */ static final String SERVICE_LOG_FILENAME = "MelnevoServiceLogExport";

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all service logs", description = "Returns a list of all service short logs.", tags = {"Logging"})
	public List<ShortServiceLog> getAllShortLogs(LogFilteringParams params) throws StorageException {
		// Passes INFO as the minimal level; the warnings and errors views below differ only in the
		// level they pass.
		return LogServiceUtils.getShortLogs(params, openServiceLogIndexes(ELogLevel.INFO));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all service log warnings and errors", description = "Returns a list of all service short logs that have at least WARN priority.", tags = {"Logging"})
	public List<ShortServiceLog> getShortLogsWarnings(LogFilteringParams params) throws StorageException {
		return LogServiceUtils.getShortLogs(params, openServiceLogIndexes(ELogLevel.WARN));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all service log errors", description = "Returns a list of all service short logs that have at least ERROR priority.", tags = {"Logging"})
	public List<ShortServiceLog> getShortLogsErrors(LogFilteringParams params) throws StorageException {
		// ERROR narrows the wrapper, while paging and filtering still come from params.
		return LogServiceUtils.getShortLogs(params, openServiceLogIndexes(ELogLevel.ERROR));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get service detail log", description = "Returns the detailed service log entry for the given timestamp.", tags = {"Logging"})
	public DetailedServiceLog getDetailedLog(long timestamp) throws StorageException {
		// The wrapper is built with INFO, so the timestamp lookup is not narrowed to the warning
		// or error levels.
		return LogServiceUtils.getDetailedLogEntry(openServiceLogIndexes(ELogLevel.INFO), timestamp);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get service log frequencies", description = "Returns the frequencies of the various service log types (i.e. INFO/WARN/ERROR).", tags = {"Logging"})
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		// Frequencies are counted through the INFO-level wrapper over all service log indexes and
		// are returned as a list of ProjectLogLevelFrequencies.
		return LogServiceUtils.obtainFrequencies(openServiceLogIndexes(ELogLevel.INFO));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download service logs", description = "Returns a file download of all service logs.", tags = {"Logging"})
	public Response downloadLog(@BeanParam LogFilteringParams params, int maxChars) throws StorageException {
		// maxChars is passed through unchanged from the query parameter, which defaults to 0 when
		// absent; SERVICE_LOG_FILENAME is the base name that the project endpoints also use.
		return LogServiceUtils.createLogDownload(SERVICE_LOG_FILENAME, params, maxChars,
				openServiceLogIndexes(ELogLevel.INFO));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download service log warning and errors", description = "Returns a file download of all service logs that have at least WARN priority.", tags = {"Logging"})
	public Response downloadWarningsLog(@BeanParam LogFilteringParams params, int maxChars)
			throws StorageException {
		// Follows the same download path as downloadLog and differs only in the WARN minimal
		// level.
		return LogServiceUtils.createLogDownload(SERVICE_LOG_FILENAME, params, maxChars,
				openServiceLogIndexes(ELogLevel.WARN));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download service log errors", description = "Returns a file download of all service logs that have at least ERROR priority.", tags = {"Logging"})
	public Response downloadErrorsLog(@BeanParam LogFilteringParams params, int maxChars) throws StorageException {
		return LogServiceUtils.createLogDownload(SERVICE_LOG_FILENAME, params, maxChars,
				openServiceLogIndexes(ELogLevel.ERROR));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Delete service logs", description = "Deletes all service log entries.", tags = {"Logging"})
	public void deleteAllLogs() throws StorageException {
		// Deletion goes through the same INFO-level wrapper as the full listing, so it covers
		// every index returned by getAllServiceLogIndexes.
		openServiceLogIndexes(ELogLevel.INFO).deleteAllEntries();
	}

	/**
	 * Opens all service log indexes filtered by the provided minimal log
	 * level.
	 */
	public LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> openServiceLogIndexes(ELogLevel minLogLevel)
			throws StorageException {
		// Fetched again on every call, so each request works on the current set of service log
		// indexes, each paired with a string key.
		PairList<String, LogIndexBase<ShortServiceLog, DetailedServiceLog>> allServiceLogIndexes = LogServiceUtils
				.getAllServiceLogIndexes(getServiceInfo().getRootStorageSystemProvider());
		// The minimal level is handed to the wrapper together with the index list, so all of the
		// endpoints above share this one construction path.
		return new LogIndexesWrapper<>(allServiceLogIndexes, minLogLevel);
	}

	/** Initialize the class by setting the appropriate reference for service info. */
	public void init(ISolmeRioServiceInfo serviceInfo) {
		// Sets the inherited info field; the endpoints get the root storage provider through
		// getServiceInfo() in openServiceLogIndexes.
		this.info = serviceInfo;
	}
}
