package org.solmerio.engine.service.handler;

import javax.ws.rs.container.ContainerRequestContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.ProjectCriticalEventLogIndex;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class for handlers
 */
public class ServiceHandlerUtils {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Try to determine a project ID for the given request.
	 */
	public static String determineProject(ContainerRequestContext context) throws ServiceNotFoundException {
		// The path is relative to the application root, so a project-scoped request looks like
		// "p/<project>/<rest>".
		String target = context.getUriInfo().getPath();
		if (target.startsWith("p/")) {
			// Limit 2 keeps everything after the project segment in one piece, e.g. "p/foo/a/b"
			// gives ["foo", "a/b"].
			String[] parts = StringUtils.stripPrefix(target, "p/").split("/", 2);
			// A bare "p/foo" with nothing after the project yields one part and is rejected rather
			// than treated as a project.
			if (parts.length < 2) {
				throw new ServiceNotFoundException("No project found after project prefix!");
			}
			return parts[0];
		} else if (context.getUriInfo().getPathParameters().get("project") != null) {
			return context.getUriInfo().getPathParameters().get("project").get(0);
		} else {
			// Null means the request is not tied to a project.
			return null;
		}
	}

	/**
	 * Try to determine a target within a project ID for the given request.
	 */
	public static String determineTarget(String fullTarget) throws ServiceNotFoundException {
		String target = fullTarget;
		// An empty or missing target is served as the index page.
		if (StringUtils.isEmpty(target)) {
			target = "index.html";
		}

		if (!target.startsWith("p/")) {
			return target;
		}

		// Same split as in determineProject, so "p/foo/a/b" yields "a/b" here and "foo" there.
		String[] parts = StringUtils.stripPrefix(target, "p/").split("/", 2);
		if (parts.length < 2) {
			throw new ServiceNotFoundException("No project found after project prefix!");
		}

		return parts[1];
	}

	/**
	 * Write the given critical event log to the appropriate index. If this
	 * fails, the service log is written to log4j.
	 * 
	 * @param detailedServiceLog
	 *            The detailed service log.
	 */
	public static void writeCriticalEventLog(ShortCriticalEventLog shortCriticalEventLog,
			DetailedServiceLog detailedServiceLog, IStorageSystemProvider rootStorageSystemProvider, String projectId) {
		try {
			// The project ID decides whether the global index or the per-project index receives
			// the entry.
			if (LogServiceUtils.requiresGlobalLog(projectId)) {
				CriticalEventLogIndex globalLogIndex = LogServiceUtils
						.getGlobalCriticalEventLogIndex(rootStorageSystemProvider);
				globalLogIndex.insertLog(shortCriticalEventLog, detailedServiceLog);
			} else {
				ProjectCriticalEventLogIndex projectLogIndex = LogServiceUtils
						.getProjectCriticalEventLogIndex(rootStorageSystemProvider, projectId);
				projectLogIndex.insertLog(shortCriticalEventLog, detailedServiceLog);
			}
		} catch (StorageException e) {
			fallbackToLog4jLogging(shortCriticalEventLog.getEventMessage(), detailedServiceLog, e);
		}
	}

	/**
	 * We use this in case other logging methods fail. (Note that this should
	 * not happen normally.)
	 */
	private static void fallbackToLog4jLogging(String message, DetailedServiceLog detailedServiceLog,
			StorageException e) {

		writeServiceLogWithLog4j(message, detailedServiceLog);
		// The index error is logged after the entry itself, which is why the message refers to the
		// log above.
		LOGGER.error("Error attempting to write log to index (see original log message above): " + e.getMessage());
	}

	/** Writes a service log entry with log4j. */
	private static void writeServiceLogWithLog4j(String message, DetailedServiceLog detailedServiceLog) {
		StringBuilder logMessage = new StringBuilder();
		logMessage.append(message);

		// The detailed log may be null; then only the short message is written.
		if (detailedServiceLog != null) {
			for (LoggingEventTransport event : detailedServiceLog.getLoggingEvents()) {
				logMessage.append(event.toString());
				logMessage.append("\n");
			}
		}

		// All service logs take the error level here, whatever level they were recorded at.
		LOGGER.error(logMessage);
	}

	/**
	 * Write the given detailed service log to a medium that suits the given
	 * service and detailedServiceLog log level. If this fails while trying to
	 * use {@link ProjectServiceLogIndex} or {@link GlobalServiceLogIndex}, the
	 * service log is written to log4j.
	 * 
	 * @param detailedServiceLog
	 *            The detailed service log.
	 * @param serviceLogLevel
	 *            Log level of the serviceLog
	 */
	public static void writeServiceLog(ShortServiceLog shortServiceLog, DetailedServiceLog detailedServiceLog,
			ELogLevel serviceLogLevel, IStorageSystemProvider storageSystemProvider, String project) {
		// Entries that the configured level filters out never reach the index or log4j.
		if (!shouldWriteLog(shortServiceLog.getErrorCount(), shortServiceLog.getWarningCount(), serviceLogLevel)) {
			return;
		}

		try {
			if (LogServiceUtils.requiresGlobalLog(project)) {
				LogServiceUtils.getGlobalServiceLogIndex(storageSystemProvider).insertLog(shortServiceLog,
						detailedServiceLog);
			} else {
				LogServiceUtils.getProjectServiceLogIndex(storageSystemProvider, project)
						.insertLog(shortServiceLog, detailedServiceLog);
			}
		} catch (StorageException e) {
			// The whole short log's string form is used, not only a message field as for critical
			// events.
			fallbackToLog4jLogging(shortServiceLog.toString(), detailedServiceLog, e);
		}
	}

	/** Returns if the given service log should be written. */
	private static boolean shouldWriteLog(int errorCount, int warningCount, ELogLevel logLevel) {
		// OFF and FATAL suppress all service logs, WARN needs at least one error or warning, ERROR
		// needs an error; any other level writes every log.
		switch (logLevel) {
		case OFF:
		case FATAL:
			return false;
		case WARN:
			return errorCount > 0 || warningCount > 0;
		case ERROR:
			return errorCount > 0;
		default:
			return true;
		}
	}
}
