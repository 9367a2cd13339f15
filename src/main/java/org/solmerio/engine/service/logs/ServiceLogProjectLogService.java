/*
 * Provides the same service log operations as the global service, scoped to one project taken from
 * the {project} path segment. Each endpoint asks LogServiceUtils.determineIndexForProject for one
 * index for that project id and wraps it in a LogIndexesWrapper with the requested minimal level.
 * The wrapper is then passed to the matching LogServiceUtils helper. Downloads reuse the global
 * service's package-private filename constant, which is visible here because both classes share a
 * package.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/**
 * REST API for accessing the project specific service log.
 */
@Path("api/projects/{project}/logs/service")
public class ServiceLogProjectLogService extends ApiBase
		implements ProjectLogServiceApi<ShortServiceLog, DetailedServiceLog> {

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all service logs", description = "Returns a list of all service short logs.", tags = {"Logging"})
	public List<ShortServiceLog> getAllShortLogs(String project, LogFilteringParams params) throws StorageException {
		// The project id comes from the path; INFO is the minimal level for the full listing of
		// this project.
		return LogServiceUtils.getShortLogs(params, openServiceLogIndexes(ELogLevel.INFO, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all service log warnings and errors", description = "Returns a list of all service short logs that have at least WARN priority.", tags = {"Logging"})
	public List<ShortServiceLog> getShortLogsWarnings(String project, @BeanParam LogFilteringParams params)
			throws StorageException {
		// WARN narrows the wrapper, while filtering and paging still come from params.
		return LogServiceUtils.getShortLogs(params, openServiceLogIndexes(ELogLevel.WARN, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all service log errors", description = "Returns a list of all service short logs that have at least ERROR priority.", tags = {"Logging"})
	public List<ShortServiceLog> getShortLogsErrors(String project, @BeanParam LogFilteringParams params)
			throws StorageException {
		// Same as the warnings view but with ERROR as the minimal level.
		return LogServiceUtils.getShortLogs(params, openServiceLogIndexes(ELogLevel.ERROR, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get service detail log", description = "Returns the detailed service log entry for the given timestamp.", tags = {"Logging"})
	public DetailedServiceLog getDetailedLog(String project, long timestamp) throws StorageException {
		// Built with INFO so the timestamp lookup in this project's index is not narrowed to
		// warnings or errors.
		return LogServiceUtils.getDetailedLogEntry(openServiceLogIndexes(ELogLevel.INFO, project), timestamp);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get service log frequencies", description = "Returns the frequencies of the various service log types (i.e. INFO/WARN/ERROR).", tags = {"Logging"})
	public List<ProjectLogLevelFrequencies> getLogFrequencies(String project) throws StorageException {
		// Frequencies are computed from the single index wrapped for this project.
		return LogServiceUtils.obtainFrequencies(openServiceLogIndexes(ELogLevel.INFO, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download service logs", description = "Returns a file download of all service logs.", tags = {"Logging"})
	public Response downloadLog(String project, LogFilteringParams params, int maxChars) throws StorageException {
		// The base filename is shared with the global endpoints, so project and global exports
		// carry the same base name.
		return LogServiceUtils.createLogDownload(ServiceLogGlobalLogService.SERVICE_LOG_FILENAME, params, maxChars,
				openServiceLogIndexes(ELogLevel.INFO, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download service log warning and errors", description = "Returns a file download of all service logs that have at least WARN priority.", tags = {"Logging"})
	public Response downloadWarningsLog(String project, LogFilteringParams params, int maxChars)
			throws StorageException {
		return LogServiceUtils.createLogDownload(ServiceLogGlobalLogService.SERVICE_LOG_FILENAME, params, maxChars,
				openServiceLogIndexes(ELogLevel.WARN, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download service log errors", description = "Returns a file download of all service logs that have at least ERROR priority.", tags = {"Logging"})
	public Response downloadErrorsLog(String project, LogFilteringParams params, int maxChars) throws StorageException {
		// maxChars reaches createLogDownload unchanged and keeps the default of 0 from the
		// interface when the query omits it.
		return LogServiceUtils.createLogDownload(ServiceLogGlobalLogService.SERVICE_LOG_FILENAME, params, maxChars,
				openServiceLogIndexes(ELogLevel.ERROR, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Delete service logs", description = "Deletes all service log entries.", tags = {"Logging"})
	public void deleteAllLogs(String project) throws StorageException {
		// Clears entries only in the index chosen for this project, since the wrapper holds no
		// other project's index.
		openServiceLogIndexes(ELogLevel.INFO, project).deleteAllEntries();
	}

	/**
	 * Opens the service log index for the given project and filters results by
	 * the provided minimal log level
	 */
	private LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> openServiceLogIndexes(ELogLevel minLogLevel,
			String project) throws StorageException {
		// Both the global and the project service log getters are passed as method references, and
		// determineIndexForProject picks the one that applies to this id; the result is wrapped as
		// one pair keyed by the project id.
		return new LogIndexesWrapper<>(PairList.from(project,
				LogServiceUtils.determineIndexForProject(project, getServiceInfo().getRootStorageSystemProvider(),
						LogServiceUtils::getGlobalServiceLogIndex, LogServiceUtils::getProjectServiceLogIndex)),
				minLogLevel);
	}

}
