/*
 * Serves the same critical-event endpoints as the global service, but for the single project named
 * in the request path. For each request it picks one service index and one worker index for that
 * project through LogServiceUtils.determineIndexForProject. Each index is wrapped as one pair
 * keyed by the project id. List, download and delete requests merge both into one
 * LogIndexesWrapper, while detail and frequency requests read only the service index. Downloads
 * reuse the global service's filename constant, so project exports and global exports share one
 * base name.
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
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Exports a project's critical event logs via the HTTP API.
 */
@Path("api/projects/{project}/logs/critical-events")
public class CriticalEventsProjectLogService extends ApiBase
		implements ProjectLogServiceApi<ShortLogEntryBase, DetailedServiceLog> {

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all critical event logs", description = "Returns a list of all critical event short logs.", tags = {
			"Logging" })
	public List<ShortLogEntryBase> getAllShortLogs(String project, @BeanParam LogFilteringParams params)
			throws StorageException {
		// The project id from the path selects which indexes are opened; params only filter within
		// them.
		return LogServiceUtils.getShortLogs(params, openEventLogIndexes(ELogLevel.INFO, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all critical event log warnings and errors", description = "Returns a list of all critical event short logs that have at least WARN priority.", tags = {
			"Logging" })
	public List<ShortLogEntryBase> getShortLogsWarnings(String project, @BeanParam LogFilteringParams params)
			throws StorageException {
		// The WARN minimum covers both the service index and the worker index of the project,
		// because the merged wrapper carries a single level.
		return LogServiceUtils.getShortLogs(params, openEventLogIndexes(ELogLevel.WARN, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all critical event log errors", description = "Returns a list of all critical event short logs that have at least ERROR priority.", tags = {
			"Logging" })
	public List<ShortLogEntryBase> getShortLogsErrors(String project, @BeanParam LogFilteringParams params)
			throws StorageException {
		// The only difference from the other list endpoints is the ERROR minimum on the merged
		// wrapper.
		return LogServiceUtils.getShortLogs(params, openEventLogIndexes(ELogLevel.ERROR, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get critical event detail log", description = "Returns the detailed critical event log entry for the given timestamp.", tags = {
			"Logging" })
	public DetailedServiceLog getDetailedLog(String project, long timestamp) throws StorageException {
		// This reads service indexes only, matching the global endpoint, so a worker timestamp
		// resolves neither here nor there.
		return LogServiceUtils.getDetailedLogEntry(openEventServiceLogIndexes(ELogLevel.INFO, project), timestamp);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get critical event log frequencies", description = "Returns the frequencies of the various critical event log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" })
	public List<ProjectLogLevelFrequencies> getLogFrequencies(String project) throws StorageException {
		// Only the project's service index is counted; worker entries of the project are left out
		// of these frequencies.
		return LogServiceUtils.obtainFrequencies(openEventServiceLogIndexes(ELogLevel.INFO, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download critical event logs", description = "Returns a file download of all critical event logs.", tags = {
			"Logging" })
	public Response downloadLog(String project, LogFilteringParams params, int maxChars) throws StorageException {
		// This uses the package-private filename constant of the global service rather than a
		// constant of its own.
		return LogServiceUtils.createLogDownload(CriticalEventsGlobalLogService.CRITICAL_EVENT_LOG_FILENAME, params,
				maxChars, openEventLogIndexes(ELogLevel.INFO, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download critical event log warning and errors", description = "Returns a file download of all critical event logs that have at least WARN priority.", tags = {
			"Logging" })
	public Response downloadWarningsLog(String project, LogFilteringParams params, int maxChars)
			throws StorageException {
		return LogServiceUtils.createLogDownload(CriticalEventsGlobalLogService.CRITICAL_EVENT_LOG_FILENAME, params,
				maxChars, openEventLogIndexes(ELogLevel.WARN, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download critical event log errors", description = "Returns a file download of all critical event logs that have at least ERROR priority.", tags = {
			"Logging" })
	public Response downloadErrorsLog(String project, LogFilteringParams params, int maxChars)
			throws StorageException {
		// This follows the same path as the other downloads; only the minimum level, ERROR,
		// differs.
		return LogServiceUtils.createLogDownload(CriticalEventsGlobalLogService.CRITICAL_EVENT_LOG_FILENAME, params,
				maxChars, openEventLogIndexes(ELogLevel.ERROR, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Delete critical event logs", description = "Deletes all critical event log entries.", tags = {
			"Logging" })
	public void deleteAllLogs(String project) throws StorageException {
		// Deletion uses the merged wrapper, so both the service index and the worker index of this
		// project receive deleteAllEntries. Indexes of other projects are never opened here.
		openEventLogIndexes(ELogLevel.INFO, project).deleteAllEntries();
	}

	/**
	 * Opens event service log indexes for an individual project.
	 */
	private LogIndexesWrapper<ShortCriticalEventLog, DetailedServiceLog> openEventServiceLogIndexes(
			ELogLevel minLogLevel, String project) throws StorageException {
		// determineIndexForProject receives both the global and the per-project index getters and
		// returns the single index to use for this project. PairList.from then makes a one-pair
		// list keyed by the project id.
		return new LogIndexesWrapper<>(PairList.from(project, LogServiceUtils.determineIndexForProject(project,
				getServiceInfo().getRootStorageSystemProvider(), LogServiceUtils::getGlobalCriticalEventLogIndex,
				LogServiceUtils::getProjectCriticalEventLogIndex)), minLogLevel);
	}

	/**
	 * Opens event worker log indexes for an individual project.
	 */
	private LogIndexesWrapper<CriticalEventShortWorkerLog, DetailedWorkerLog> openEventWorkerLogIndexes(
			ELogLevel minLogLevel, String project) throws StorageException {
		// The selection works the same way as for the service index, but uses the two worker index
		// getters.
		return new LogIndexesWrapper<>(PairList.from(project, LogServiceUtils.determineIndexForProject(project,
				getServiceInfo().getRootStorageSystemProvider(), LogServiceUtils::getGlobalCriticalEventWorkerLogIndex,
				LogServiceUtils::getProjectCriticalEventWorkerLogIndex)), minLogLevel);
	}

	/**
	 * Open the service and worker critical event log indexes of the given project.
	 */
	@SuppressWarnings("unchecked")
	private <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> openEventLogIndexes(
			ELogLevel minLogLevel, String project) throws StorageException {
		// These unchecked casts only align the type parameters so worker pairs can be added to the
		// service pair list; erasure means nothing is checked at runtime.
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> serviceLogIndexes = (LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>) openEventServiceLogIndexes(
				minLogLevel, project);
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> workerLogIndexes = (LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>) openEventWorkerLogIndexes(
				minLogLevel, project);
		PairList<String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> allProjectsAndIndexes = serviceLogIndexes
				.getAllProjectsAndIndexes();
		// Worker pairs go after the service pairs. Both inner wrappers were built from a single
		// pair keyed by the same project id.
		allProjectsAndIndexes.addAll(workerLogIndexes.getAllProjectsAndIndexes());
		// The result is wrapped again with the same minimum level, which the list and download
		// calls use for filtering.
		return new LogIndexesWrapper<>(allProjectsAndIndexes, minLogLevel);
	}

}
