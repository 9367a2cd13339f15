/*
 * Serves the global JavaScript error log endpoints over the JavaScript error indexes found under
 * the root storage provider. Every endpoint opens its indexes through
 * openJavascriptErrorLogIndexes. That method always sets the fixed
 * JavaScriptErrorIndex.JS_LOG_LEVEL as the minimum, so unlike the critical-event services no
 * endpoint picks its own level. The warning and error variants of the list and download endpoints
 * delegate to the unfiltered ones, so for the same params they return the same results.
 * LogServiceUtils does the storage work itself: filtering, lookup, counting, download building and
 * deletion.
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
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.index.JavaScriptErrorIndex;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;

/**
 * Exports SolmeRio's global javascript error logs via the HTTP API.
 */
@Path("api/logs/javascript-errors")
public class JavascriptErrorsGlobalLogService extends ApiBase
		implements GlobalLogServiceApi<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> {

	/** The filename of the javascript error log file */
	/* package */static final String JAVASCRIPT_ERRORS_LOG_FILENAME = "MelnevoJavaScriptErrorLogExport";

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs.", tags = {
			"Logging" })
	public List<ShortJavaScriptErrorLog> getAllShortLogs(LogFilteringParams params) throws StorageException {
		// No level argument is passed; the level is fixed inside openJavascriptErrorLogIndexes.
		return LogServiceUtils.getShortLogs(params, openJavascriptErrorLogIndexes());
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs. "
			+ "A minimum log level can be provided, but the JS logging facilities only log errors in any case. "
			+ "Provided solely for convenient programmatic service access to have a homogeneous API over all logging "
			+ "services.", tags = { "Logging" })
	public List<ShortJavaScriptErrorLog> getShortLogsWarnings(LogFilteringParams params) throws StorageException {
		// Delegating means the warnings path returns exactly the unfiltered list; no WARN minimum
		// is applied.
		return getAllShortLogs(params);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs. "
			+ "A minimum log level can be provided, but the JS logging facilities only log errors in any case. "
			+ "Provided solely for convenient programmatic service access to have a homogeneous API over all logging "
			+ "services.", tags = { "Logging" })
	public List<ShortJavaScriptErrorLog> getShortLogsErrors(LogFilteringParams params) throws StorageException {
		// The errors path delegates the same way, so its result equals getAllShortLogs for the
		// same params.
		return getAllShortLogs(params);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get JS error detail log", description = "Returns the detailed JavaScript error log entry for "
			+ "the given timestamp.", tags = { "Logging" })
	public DetailedJavaScriptErrorLog getDetailedLog(long timestamp) throws StorageException {
		// Unlike the critical-event services, the detail lookup reads the same indexes as the list
		// endpoints.
		return LogServiceUtils.getDetailedLogEntry(openJavascriptErrorLogIndexes(), timestamp);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get JS error frequencies", description = "Returns the number of JavaScript error logs.", tags = {
			"Logging" })
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		// Frequencies come from the same indexes as the lists, opened with the fixed JavaScript
		// level.
		return LogServiceUtils.obtainFrequencies(openJavascriptErrorLogIndexes());
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs.", tags = {
			"Logging" })
	public Response downloadLog(@BeanParam LogFilteringParams params, int maxChars) throws StorageException {
		// The JavaScript filename constant ends up in every download variant, since the other two
		// delegate here.
		return LogServiceUtils.createLogDownload(JAVASCRIPT_ERRORS_LOG_FILENAME, params, maxChars,
				openJavascriptErrorLogIndexes());
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs. "
			+ "A minimum log level can be provided, but the JS logging facilities only log errors in any case. "
			+ "Provided solely for convenient programmatic service access to have a homogeneous API over all logging "
			+ "services.", tags = { "Logging" })
	public Response downloadWarningsLog(@BeanParam LogFilteringParams params, int maxChars) throws StorageException {
		// Delegating makes params and maxChars behave exactly as in downloadLog.
		return downloadLog(params, maxChars);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs. "
			+ "A minimum log level can be provided, but the JS logging facilities only log errors in any case. "
			+ "Provided solely for convenient programmatic service access to have a homogeneous API over all logging "
			+ "services.", tags = { "Logging" })
	public Response downloadErrorsLog(@BeanParam LogFilteringParams params, int maxChars) throws StorageException {
		// This is the same delegation as the warnings download, so the error download gives the
		// same file for the same arguments.
		return downloadLog(params, maxChars);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Delete JS error logs", description = "Deletes all Javascript error log entries.", tags = {
			"Logging" })
	public void deleteAllLogs() throws StorageException {
		// Deletion goes through the same wrapper used for reads, covering every JavaScript error
		// index found at call time.
		openJavascriptErrorLogIndexes().deleteAllEntries();
	}

	/** Opens log indexes necessary for the javascript error api. */
	public LogIndexesWrapper<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> openJavascriptErrorLogIndexes()
			throws StorageException {
		// Unlike the critical-event openers, this method is public. JS_LOG_LEVEL is the only
		// minimum level ever used in this class.
		return new LogIndexesWrapper<>(
				LogServiceUtils.getAllJavaScriptErrorLogIndexes(getServiceInfo().getRootStorageSystemProvider()),
				JavaScriptErrorIndex.JS_LOG_LEVEL);
	}

	/**
	 * Initialize the API using the given service info.
	 */
	public void init(ISolmeRioServiceInfo serviceInfo) {
		// The given info is stored in the inherited field without a null check.
		this.info = serviceInfo;
	}
}
