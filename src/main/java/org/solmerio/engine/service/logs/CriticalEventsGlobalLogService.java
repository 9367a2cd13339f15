/*
 * Serves the global critical-event log endpoints by opening log indexes from storage and handing
 * them to LogServiceUtils, which does the filtering, lookup, counting, download building and
 * deletion. Each request opens new LogIndexesWrapper instances from the root storage provider of
 * the service info, and no index is kept in a field between calls. The list, download and delete
 * endpoints read a merged set of service and worker indexes built by openEventLogIndexes. The
 * detail and frequency endpoints read service indexes only. The three list variants and the three
 * download variants differ only in the minimum log level given to the wrapper: INFO, WARN or
 * ERROR.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.CriticalEventShortWorkerLog;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Exports SolmeRio's global critical event logs via the HTTP API.
 */
@Path("api/logs/critical-events")
public class CriticalEventsGlobalLogService extends ApiBase
		implements GlobalLogServiceApi<ShortLogEntryBase, DetailedServiceLog> {

	/** The filename of the critical event log file */
	/* package */ static final String CRITICAL_EVENT_LOG_FILENAME = "CriticalEventMelnevoLogExport";

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all critical event logs", description = "Returns a list of all critical event short logs.", tags = {
			"Logging" })
	public List<ShortLogEntryBase> getAllShortLogs(LogFilteringParams params) throws StorageException {
		// The level is applied through the wrapper's minimum, not through params; params only
		// filter further within the merged service and worker indexes.
		return LogServiceUtils.getShortLogs(params, openEventLogIndexes(ELogLevel.INFO));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all critical event log warnings and errors", description = "Returns a list of all critical event short logs that have at least WARN priority.", tags = {
			"Logging" })
	public List<ShortLogEntryBase> getShortLogsWarnings(LogFilteringParams params) throws StorageException {
		return LogServiceUtils.getShortLogs(params, openEventLogIndexes(ELogLevel.WARN));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all critical event log errors", description = "Returns a list of all critical event short logs that have at least ERROR priority.", tags = {
			"Logging" })
	public List<ShortLogEntryBase> getShortLogsErrors(LogFilteringParams params) throws StorageException {
		// This reads the same merged service-and-worker set as the other list endpoints; only the
		// wrapper's minimum level changes, here to ERROR.
		return LogServiceUtils.getShortLogs(params, openEventLogIndexes(ELogLevel.ERROR));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get critical event detail log", description = "Returns the detailed critical event log entry for the given timestamp.", tags = {
			"Logging" })
	public DetailedServiceLog getDetailedLog(long timestamp) throws StorageException {
		// The timestamp is looked up in service indexes only, so an entry held only in a worker
		// index is not found here, even though the short-log lists include worker entries.
		return LogServiceUtils.getDetailedLogEntry(openEventServiceLogIndexes(ELogLevel.INFO), timestamp);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get critical event log frequencies", description = "Returns the frequencies of the various critical event log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" })
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		// Counts come from service indexes only, so worker entries that appear in the list
		// endpoints are not part of these frequencies.
		return LogServiceUtils.obtainFrequencies(openEventServiceLogIndexes(ELogLevel.INFO));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download critical event logs", description = "Returns a file download of all critical event logs.", tags = {
			"Logging" })
	public Response downloadLog(@BeanParam LogFilteringParams params, int maxChars) throws StorageException {
		// Every download level shares one base filename; params and maxChars are passed unchanged
		// to createLogDownload.
		return LogServiceUtils.createLogDownload(CRITICAL_EVENT_LOG_FILENAME, params, maxChars,
				openEventLogIndexes(ELogLevel.INFO));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download critical event log warning and errors", description = "Returns a file download of all critical event logs that have at least WARN priority.", tags = {
			"Logging" })
	public Response downloadWarningsLog(@BeanParam LogFilteringParams params, int maxChars) throws StorageException {
		return LogServiceUtils.createLogDownload(CRITICAL_EVENT_LOG_FILENAME, params, maxChars,
				openEventLogIndexes(ELogLevel.WARN));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download critical event log errors", description = "Returns a file download of all critical event logs that have at least ERROR priority.", tags = {
			"Logging" })
	public Response downloadErrorsLog(@BeanParam LogFilteringParams params, int maxChars) throws StorageException {
		return LogServiceUtils.createLogDownload(CRITICAL_EVENT_LOG_FILENAME, params, maxChars,
				openEventLogIndexes(ELogLevel.ERROR));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Delete critical event logs", description = "Deletes all critical event log entries.", tags = {
			"Logging" })
	public void deleteAllLogs() throws StorageException {
		// Deletion goes through the merged wrapper, so deleteAllEntries reaches both the service
		// and the worker indexes. It uses INFO, the same level as the unfiltered list.
		openEventLogIndexes(ELogLevel.INFO).deleteAllEntries();
	}

	/**
	 * Open all critical event service log indexes.
	 */
	private LogIndexesWrapper<ShortCriticalEventLog, DetailedServiceLog> openEventServiceLogIndexes(
			ELogLevel minLogLevel) throws StorageException {
		// Fetches every critical-event service index from the root storage provider and wraps them
		// with the given minimum level.
		return new LogIndexesWrapper<>(
				LogServiceUtils.getAllCriticalEventLogIndexes(getServiceInfo().getRootStorageSystemProvider()),
				minLogLevel);
	}

	/**
	 * Open all critical event worker log indexes.
	 */
	private LogIndexesWrapper<CriticalEventShortWorkerLog, DetailedWorkerLog> openEventWorkerLogIndexes(
			ELogLevel minLogLevel) throws StorageException {
		// Worker indexes arrive as a PairList from the root storage provider and are wrapped
		// without change.
		PairList<String, LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog>> allWorkerLogIndexes = LogServiceUtils
				.getAllCriticalWorkerLogIndexes(getServiceInfo().getRootStorageSystemProvider());
		return new LogIndexesWrapper<>(allWorkerLogIndexes, minLogLevel);
	}

	/** Open all critical events log indexes with the projectId as key. */
	@SuppressWarnings("unchecked")
	public <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> openEventLogIndexes(
			ELogLevel minLogLevel) throws StorageException {
		// Because of erasure these casts check nothing at runtime. They only give the service and
		// worker wrappers one shared type, so their pairs can go into a single PairList.
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> serviceLogIndexes = (LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>) openEventServiceLogIndexes(
				minLogLevel);
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> workerLogIndexes = (LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>) openEventWorkerLogIndexes(
				minLogLevel);
		PairList<String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> allProjectsAndIndexes = serviceLogIndexes
				.getAllProjectsAndIndexes();
		// Worker pairs are appended after the service pairs in the list taken from the service
		// wrapper, so one project can appear once for each index kind.
		allProjectsAndIndexes.addAll(workerLogIndexes.getAllProjectsAndIndexes());
		// The merged list is wrapped again with the same minimum level. The two inner wrappers
		// serve only as sources of pairs.
		return new LogIndexesWrapper<>(allProjectsAndIndexes, minLogLevel);
	}

	/**
	 * Initialize the API using the given service info.
	 */
	public void init(ISolmeRioServiceInfo serviceInfo) {
		// No null check is made; the given value is stored as is.
		this.info = serviceInfo;
	}
}
