/*
 * Serves the same worker log endpoints as the global worker log service, scoped to one project
 * taken from the request path. Every endpoint builds a LogIndexesWrapper over a single index via
 * openWorkerLogIndexes, which receives the project name and a minimum log level. The endpoint
 * passes that wrapper to the matching LogServiceUtils helper. The wrapper holds exactly one pair,
 * keyed by the project name. Download file names reuse the package-visible constant of the global
 * service, so the two classes must stay in the same package.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Offers access to worker logs per project.
 */
@Path("api/projects/{project}/logs/worker")
public class WorkerLogProjectLogService extends ApiBase implements
		ProjectLogServiceApi<ShortWorkerLog, DetailedWorkerLog> {

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all worker logs", description = "Returns a list of all worker short logs.", tags = "Logging")
	public List<ShortWorkerLog> getAllShortLogs(String project,
			LogFilteringParams params) throws StorageException {
		// INFO is the widest minimum level used here; the warning and error variants differ only
		// in the level passed alongside the same project.
		return LogServiceUtils.getShortLogs(params,
				openWorkerLogIndexes(ELogLevel.INFO, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all worker log warnings and errors", description = "Returns a list of all worker short logs that have at least WARN priority.", tags = "Logging")
	public List<ShortWorkerLog> getShortLogsWarnings(String project,
			@BeanParam LogFilteringParams params) throws StorageException {
		// WARN minimum, so only entries of at least WARN priority for this project are listed.
		return LogServiceUtils.getShortLogs(params, openWorkerLogIndexes(ELogLevel.WARN, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all worker log errors", description = "Returns a list of all worker short logs that have at least ERROR priority.", tags = "Logging")
	public List<ShortWorkerLog> getShortLogsErrors(String project,
			@BeanParam LogFilteringParams params) throws StorageException {
		// ERROR minimum restricts the listing to this project's error entries.
		return LogServiceUtils.getShortLogs(params, openWorkerLogIndexes(ELogLevel.ERROR, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get worker detail log", description = "Returns the detailed worker log entry for the given timestamp.", tags = "Logging")
	public DetailedWorkerLog getDetailedLog(String project, long timestamp)
			throws StorageException {
		// The detailed lookup uses the INFO-level wrapper, so it is not restricted to warnings or
		// errors.
		return LogServiceUtils.getDetailedLogEntry(openWorkerLogIndexes(ELogLevel.INFO, project), timestamp);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get worker log frequencies", description = "Returns the frequencies of the various worker log types (i.e. INFO/WARN/ERROR).", tags = "Logging")
	public List<ProjectLogLevelFrequencies> getLogFrequencies(String project)
			throws StorageException {
		// Counts come from the single project index; the per-level split is produced inside
		// obtainFrequencies.
		return LogServiceUtils.obtainFrequencies(openWorkerLogIndexes(ELogLevel.INFO, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download worker logs", description = "Returns a file download of all worker logs.", tags = "Logging")
	public Response downloadLog(String project, LogFilteringParams params, int maxChars)
			throws StorageException {
		// Reuses the global service's file name constant, so project and global downloads share
		// one base file name.
		return LogServiceUtils.createLogDownload(WorkerLogGlobalLogService.WORKER_LOG_FILENAME, params, maxChars,
				openWorkerLogIndexes(ELogLevel.INFO, project));
	}


	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download worker log warning and errors", description = "Returns a file download of all worker logs that have at least WARN priority.", tags = "Logging")
	public Response downloadWarningsLog(String project, LogFilteringParams params, int maxChars)
			throws StorageException {
		// Same as the full download, with WARN as the minimum level.
		return LogServiceUtils.createLogDownload(WorkerLogGlobalLogService.WORKER_LOG_FILENAME, params, maxChars,
				openWorkerLogIndexes(ELogLevel.WARN, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download worker log errors", description = "Returns a file download of all worker logs that have at least ERROR priority.", tags = "Logging")
	public Response downloadErrorsLog(String project, LogFilteringParams params, int maxChars)
			throws StorageException {
		// Same as the full download, with ERROR as the minimum level.
		return LogServiceUtils.createLogDownload(WorkerLogGlobalLogService.WORKER_LOG_FILENAME, params, maxChars,
				openWorkerLogIndexes(ELogLevel.ERROR, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Delete worker logs", description = "Deletes all worker log entries.", tags = "Logging")
	public void deleteAllLogs(String project) throws StorageException {
		// Opened at INFO so that the deletion covers the widest level range used here.
		LogIndexesWrapper<ShortWorkerLog, DetailedWorkerLog> logIndexesWrapper = openWorkerLogIndexes(ELogLevel.INFO, project);
		// Only the one index picked for this project is wrapped, so the deletion is confined to
		// that index.
		logIndexesWrapper.deleteAllEntries();
	}

	/** Open all worker log indexes. */
	private LogIndexesWrapper<ShortWorkerLog, DetailedWorkerLog> openWorkerLogIndexes(
			ELogLevel minLogLevel, String project)
			throws StorageException {
		// determineIndexForProject receives both a global and a project worker log index getter as
		// method references, and LogServiceUtils decides which one to use for the project. The
		// chosen index is wrapped in a one-element PairList keyed by the project name.
		return new LogIndexesWrapper<>(PairList.from(project, LogServiceUtils
				.determineIndexForProject(
						project,
						getServiceInfo().getRootStorageSystemProvider(),
						LogServiceUtils::getGlobalWorkerLogIndex,
						LogServiceUtils::getProjectWorkerLogIndex)), minLogLevel);
	}

}
