package org.solmerio.engine.service.base;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Service helper that allows tracing of service calls by logging each request
 * to a file.
 */
public class ServiceTraceLogger {

	/** Name of the command to enable logging. */
	public static final String ENABLE_COMMAND = "enable-trace-logging";

	/** Name of the command to disable logging. */
	public static final String DISABLE_COMMAND = "disable-trace-logging";

	/** File counter. */
	private int counter = 0;

	/**
	 * The target directory to log to. In case this is <code>null</code>, logging
	 * is disabled.
	 */
	private File targetDirectory = null;

	/**
	 * If the query is a command related to trace logging, it will be processed
	 * and a {@link HttpResult} will be returned. Otherwise, if tracing is
	 * enabled, the query data will be logged to the file system.
	 * 
	 * @param query
	 *            The query to process.
	 * @param permissions
	 *            Service permissions object (for ensuring access rights).
	 * @return {@link HttpResult} or <code>null</code>, if normal operation
	 *         should continue.
	 */
	public HttpResult processQuery(HttpQuery query, ServicePermissions permissions)
			throws StorageException, ServiceException {

		// Disable is checked before enable, so a query that carries both commands disables
		// logging.
		if (query.getBooleanParameter(DISABLE_COMMAND)) {
			return disableTraceLogging(permissions);
		}

		String path = query.getStringParameter(ENABLE_COMMAND);
		// Any non-null value enables logging; an empty path fails the directory check in
		// enableTraceLogging.
		if (path != null) {
			return enableTraceLogging(permissions, path);
		}

		// This check is not synchronized; logQuery repeats it under the lock, because another
		// thread may disable logging in between.
		if (targetDirectory != null) {
			logQuery(query);
		}

		return null;
	}

	/** Enables tracing. */
	private synchronized HttpResult enableTraceLogging(ServicePermissions permissions, String path)
			throws ServiceException, StorageException {

		// Checked first, so a non-admin request changes nothing.
		permissions.checkAdminUsers();

		targetDirectory = new File(path);
		// Reset to null on failure, so a path that is not a directory never leaves logging on.
		if (!targetDirectory.isDirectory()) {
			targetDirectory = null;
			return SolmeRioServiceBase
					.createTextResult("Could not enable trace logging as " + path + " does not exist or is not a "
							+ "directory!");
		}

		return SolmeRioServiceBase.createTextResult("Enabled trace logging to " + targetDirectory + "!");
	}

	/** Disable tracing. */
	private synchronized HttpResult disableTraceLogging(ServicePermissions permissions)
			throws ServiceException, StorageException {

		permissions.checkAdminUsers();

		targetDirectory = null;
		return SolmeRioServiceBase.createTextResult("Disabled trace logging!");
	}

	/** Logs the query to the file system. */
	private synchronized void logQuery(HttpQuery query) throws InternalServiceException {
		// Logging may have been disabled since the unsynchronized check in processQuery.
		if (targetDirectory == null) {
			return;
		}

		// Starts at 1 and is not reset when logging is re-enabled, so file names continue, e.g.
		// 000001.log then 000002.log. %06d pads to six digits and grows wider past 999999.
		counter++;
		String filename = String.format("%06d", counter) + ".log";
		try {
			FileSystemUtils.writeFile(new File(targetDirectory, filename), query.toString());
		} catch (IOException e) {
			// An I/O failure fails the request itself as an internal service error.
			throw new InternalServiceException(e);
		}
	}
}
