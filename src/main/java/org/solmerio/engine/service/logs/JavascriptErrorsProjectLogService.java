/*
 * Serves a project's JavaScript error logs over REST: listing short entries, fetching one detailed
 * entry, counting frequencies, downloading and deleting. Every endpoint builds a fresh
 * LogIndexesWrapper through openJavascriptErrorLogIndexes and hands it to LogServiceUtils, so no
 * index state is kept between requests. The warnings and errors variants forward to the all-logs
 * methods unchanged, which keeps the same interface as the other log services.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.index.JavaScriptErrorIndex;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/** The Javascript errors API. */
@Path("api/projects/{project}/logs/javascript-errors")
public class JavascriptErrorsProjectLogService extends ApiBase implements
		ProjectLogServiceApi<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> {

	/** {@inheritDoc} */
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs.", tags = {
			"Logging" })
	@Override
	public List<ShortJavaScriptErrorLog> getAllShortLogs(String project, @BeanParam LogFilteringParams params)
			throws StorageException {
		// Filtering by the query parameters (result limit, timestamp range, regex) is left to
		// LogServiceUtils, applied to the wrapper opened for this project.
		return LogServiceUtils.getShortLogs(params, openJavascriptErrorLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs. A minimum log level can be provided, but the JS logging facilities "
			+ "only log errors in any case. Provided solely for convenient programmatic service access to have a "
			+ "homogeneous API over all logging services.", tags = { "Logging" })
	@Override
	public List<ShortJavaScriptErrorLog> getShortLogsWarnings(String project, @BeanParam LogFilteringParams params)
			throws StorageException {
		// No level threshold is applied, so this returns exactly what getAllShortLogs returns for
		// the same project and params.
		return getAllShortLogs(project, params);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs. A minimum log level can be provided, but the JS logging facilities "
			+ "only log errors in any case. Provided solely for convenient programmatic service access to have a "
			+ "homogeneous API over all logging services.", tags = { "Logging" })
	@Override
	public List<ShortJavaScriptErrorLog> getShortLogsErrors(String project, @BeanParam LogFilteringParams params)
			throws StorageException {
		// Forwards like the warnings variant, so a request for errors gets the same list as one
		// for all logs.
		return getAllShortLogs(project, params);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get JS error detail log", description = "Returns the detailed JavaScript error log entry for the given timestamp.", tags = {
			"Logging" })
	@Override
	public DetailedJavaScriptErrorLog getDetailedLog(String project, long timestamp) throws StorageException {
		// The timestamp serves as the key of the entry; the lookup runs against a newly opened
		// wrapper.
		return LogServiceUtils.getDetailedLogEntry(openJavascriptErrorLogIndexes(project), timestamp);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get JS error frequencies", description = "Returns the number of JavaScript error logs.", tags = {
			"Logging" })
	@Override
	public List<ProjectLogLevelFrequencies> getLogFrequencies(String project) throws StorageException {
		// Frequencies are derived from the same wrapper the other endpoints use, so counts cover
		// the index resolved for this project.
		return LogServiceUtils.obtainFrequencies(openJavascriptErrorLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs.", tags = {
			"Logging" })
	@Override
	public Response downloadLog(String project, LogFilteringParams params, int maxChars) throws StorageException {
		// The fixed export name and maxChars are passed through with the filter params, so the
		// download honours the same filtering as the list endpoints.
		return LogServiceUtils.createLogDownload("MelnevoJavaScriptErrorLogExport", params, maxChars,
				openJavascriptErrorLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs. A minimum log level can be provided, but the JS logging facilities "
			+ "only log errors in any case. Provided solely for convenient programmatic service access to have a "
			+ "homogeneous API over all logging services.", tags = { "Logging" })
	@Override
	public Response downloadWarningsLog(String project, LogFilteringParams params, int maxChars)
			throws StorageException {
		// Delegates to downloadLog, so the file matches the unfiltered-by-level download.
		return downloadLog(project, params, maxChars);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs. A minimum log level can be provided, but the JS logging facilities "
			+ "only log errors in any case. Provided solely for convenient programmatic service access to have a "
			+ "homogeneous API over all logging services.", tags = { "Logging" })
	@Override
	public Response downloadErrorsLog(String project, LogFilteringParams params, int maxChars) throws StorageException {
		// Same delegation as the warnings download, with identical output.
		return downloadLog(project, params, maxChars);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Delete JS error logs", description = "Deletes all Javascript error log entries.", tags = {
			"Logging" })
	@Override
	public void deleteAllLogs(String project) throws StorageException {
		// Deletion acts on the wrapper's index directly; since the wrapper is rebuilt per call,
		// later requests see the emptied index.
		openJavascriptErrorLogIndexes(project).deleteAllEntries();
	}

	/** Open all indexes of this class */
	private LogIndexesWrapper<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> openJavascriptErrorLogIndexes(
			String project)
			throws StorageException {
		// determineIndexForProject receives both the global and the project index getter plus the
		// root storage provider and returns the index to use; it is paired with the project name
		// in a one-entry PairList, and JS_LOG_LEVEL is given as the single level for all entries.
		return new LogIndexesWrapper<>(PairList.from(project, LogServiceUtils.determineIndexForProject(project,
				getServiceInfo().getRootStorageSystemProvider(), LogServiceUtils::getGlobalJavaScriptErrorLogIndex,
				LogServiceUtils::getProjectJavaScriptErrorLogIndex)),
				JavaScriptErrorIndex.JS_LOG_LEVEL);
	}
}
