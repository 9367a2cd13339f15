/*
 * Serves REST endpoints that list, count, look up, download and delete worker log entries across
 * every worker log index at once. Each endpoint first calls openWorkerLogIndexes with a minimum
 * log level, which collects all worker log indexes from the root storage provider and wraps them
 * in a LogIndexesWrapper. The endpoint then hands that wrapper to a LogServiceUtils helper
 * together with the request's filtering parameters. No index or wrapper is kept between calls, so
 * each request reads storage afresh. init assigns the inherited info field, and
 * openWorkerLogIndexes reaches storage through getServiceInfo().
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Offers access to all worker logs.
 */
@Path("api/logs/worker")
public class WorkerLogGlobalLogService extends ApiBase implements
		GlobalLogServiceApi<ShortWorkerLog, DetailedWorkerLog> {

	/** Filename for downloads. */
	static final String WORKER_LOG_FILENAME = "MelnevoWorkerLogExport";

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all worker logs", description = "Returns a list of all worker short logs.", tags = "Logging")
	public List<ShortWorkerLog> getAllShortLogs(LogFilteringParams params)
			throws StorageException {
		// INFO is the lowest of the three minimum levels used in this class, so this listing
		// applies the widest filter, while the warning and error variants below differ only in the
		// level they pass.
		return LogServiceUtils.getShortLogs(params,
				openWorkerLogIndexes(ELogLevel.INFO));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all worker log warnings and errors", description = "Returns a list of all worker short logs that have at least WARN priority.", tags = "Logging")
	public List<ShortWorkerLog> getShortLogsWarnings(LogFilteringParams params)
			throws StorageException {
		// With WARN as the minimum, the wrapper is opened for entries of at least WARN priority,
		// as the operation description states; paging and other filtering still come from params
		// inside getShortLogs.
		return LogServiceUtils.getShortLogs(params, openWorkerLogIndexes(ELogLevel.WARN));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all worker log errors", description = "Returns a list of all worker short logs that have at least ERROR priority.", tags = "Logging")
	public List<ShortWorkerLog> getShortLogsErrors(LogFilteringParams params)
			throws StorageException {
		// Same path as the warning listing, but the ERROR minimum narrows the wrapper to error
		// entries.
		return LogServiceUtils.getShortLogs(params, openWorkerLogIndexes(ELogLevel.ERROR));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get worker detail log", description = "Returns the detailed worker log entry for the given timestamp.", tags = "Logging")
	public DetailedWorkerLog getDetailedLog(long timestamp)
			throws StorageException {
		// The wrapper is opened at INFO rather than a stricter level, so the timestamp lookup is
		// not limited to warnings or errors.
		return LogServiceUtils.getDetailedLogEntry(openWorkerLogIndexes(ELogLevel.INFO), timestamp);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get worker log frequencies", description = "Returns the frequencies of the various worker log types (i.e. INFO/WARN/ERROR).", tags = "Logging")
	public List<ProjectLogLevelFrequencies> getLogFrequencies()
			throws StorageException {
		// Frequencies are computed over the INFO-level wrapper; the split into INFO, WARN and
		// ERROR counts happens inside obtainFrequencies, not through separate wrappers.
		return LogServiceUtils.obtainFrequencies(openWorkerLogIndexes(ELogLevel.INFO));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download worker logs", description = "Returns a file download of all worker logs.", tags = "Logging")
	public Response downloadLog(@BeanParam LogFilteringParams params, int maxChars)
			throws StorageException {
		// WORKER_LOG_FILENAME is package-visible and also used by the per-project worker log
		// service, so both kinds of download carry the same base file name; maxChars is passed
		// through unchanged.
		return LogServiceUtils.createLogDownload(WORKER_LOG_FILENAME, params, maxChars,
				openWorkerLogIndexes(ELogLevel.INFO));
	}


	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download worker log warning and errors", description = "Returns a file download of all worker logs that have at least WARN priority.", tags = "Logging")
	public Response downloadWarningsLog(@BeanParam LogFilteringParams params, int maxChars)
			throws StorageException {
		// Only the minimum level differs from the full download: WARN restricts the exported
		// entries to warnings and errors.
		return LogServiceUtils.createLogDownload(WORKER_LOG_FILENAME, params, maxChars,
				openWorkerLogIndexes(ELogLevel.WARN));
	}


	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download worker log errors", description = "Returns a file download of all worker logs that have at least ERROR priority.", tags = "Logging")
	public Response downloadErrorsLog(@BeanParam LogFilteringParams params, int maxChars)
			throws StorageException {
		// ERROR minimum level, so the exported file is built from error entries only.
		return LogServiceUtils.createLogDownload(WORKER_LOG_FILENAME, params, maxChars,
				openWorkerLogIndexes(ELogLevel.ERROR));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Delete worker logs", description = "Deletes all worker log entries.", tags = "Logging")
	public void deleteAllLogs() throws StorageException {
		// The wrapper is opened at INFO so that the deletion covers the widest level range used
		// here.
		LogIndexesWrapper<ShortWorkerLog, DetailedWorkerLog> logIndexesWrapper = openWorkerLogIndexes(ELogLevel.INFO);
		// The deletion is delegated to the wrapper, which spans every index returned by
		// getAllWorkerLogIndexes.
		logIndexesWrapper.deleteAllEntries();
	}

	/** Open all worker indexes. */
	public LogIndexesWrapper<ShortWorkerLog, DetailedWorkerLog> openWorkerLogIndexes(
			ELogLevel minLogLevel)
			throws StorageException {
		// Pairs each worker log index with a String key, obtained from the root storage system
		// provider on each call; nothing is cached, so indexes created since the last request are
		// included.
		PairList<String, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> allWorkerLogIndexes = LogServiceUtils
				.getAllWorkerLogIndexes(getServiceInfo().getRootStorageSystemProvider());
		// The minimum level is fixed when the wrapper is built, which is why each endpoint needs
		// its own wrapper rather than sharing one.
		return new LogIndexesWrapper<>(allWorkerLogIndexes,
				minLogLevel);
	}

	/** Initializes the service with the given service info. */
	public void init(ISolmeRioServiceInfo serviceInfo) {
		// Stores the given service info in the field inherited from ApiBase.
		this.info = serviceInfo;
	}
}
