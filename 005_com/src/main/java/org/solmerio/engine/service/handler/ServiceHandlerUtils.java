package org.solmerio.engine.service.handler;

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
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Provides utility methods for use by the service handlers */
public class ServiceHandlerUtils {

	/** Logger we fall back to, when accessing the logging backend yields errors. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Tries to determine a project, and returns the target without the project
	 * part.
	 * 
	 * @param target
	 *            the target
	 * @return a pair of <code>null</code> and the target if target does not
	 *         start with "p/", or the project and the remaining target, if it
	 *         matches the pattern "p/[^/]+/.*"
	 * 
	 * @throws ServiceNotFoundException
	 *             if target starts with "p/" but no valid project can be found.
	 */
	public static Pair<String, String> determineProject(String target)
			throws ServiceNotFoundException {

		// An empty or null target is treated as a request for index.html outside any project.
		if (StringUtils.isEmpty(target)) {
			target = "index.html";
		}

		// Only a target starting exactly with "p/" is project-scoped, so "/p/foo/x" is returned
		// unchanged with a null project.
		if (!target.startsWith("p/")) {
			return new Pair<String, String>(null, target);
		}

		// The limit of 2 keeps further slashes in the remainder. "p/foo/a/b" gives ("foo", "a/b"),
		// "p/foo/" gives ("foo", ""), and "p/foo" throws.
		String[] parts = StringUtils.stripPrefix(target, "p/").split("/", 2);

		if (parts.length < 2) {
			throw new ServiceNotFoundException(
					"No project found after project prefix!");
		}

		return new Pair<>(parts[0], parts[1]);
	}
	
	
	/**
	 * Writes a critical event log to the global or project index and, if that
	 * fails, logs the log message to log4j.
	 */
	public static void writeCriticalEventLog(
			ShortCriticalEventLog shortCriticalEventLog,
			DetailedServiceLog detailedServiceLog,
			IStorageSystemProvider rootStorageSystemProvider, String projectId) {
		try {

			// LogServiceUtils decides from projectId whether the global index or the project index
			// receives the entry.
			if (LogServiceUtils.requiresGlobalLog(projectId)) {

				CriticalEventLogIndex globalLogIndex = LogServiceUtils
						.getGlobalCriticalEventLogIndex(rootStorageSystemProvider);

				globalLogIndex.insertLog(shortCriticalEventLog,
						detailedServiceLog);

			} else {

				ProjectCriticalEventLogIndex projectLogIndex = LogServiceUtils
						.getProjectCriticalEventLogIndex(
								rootStorageSystemProvider, projectId);

				projectLogIndex.insertLog(shortCriticalEventLog,
						detailedServiceLog);
			}

		} catch (StorageException e) {
			fallbackToLog4jLogging(
					shortCriticalEventLog.getEventMessage(),
					detailedServiceLog, e);
		}

	}
	
	
	/**
	 * Writes the provided information about the stored operation to log4j log.
	 */
	private static void fallbackToLog4jLogging(String message,
			DetailedServiceLog detailedServiceLog, StorageException e) {
		// The original message is logged first, so the following error line can refer to it as
		// "above".
		writeServiceLogWithLog4j(message, detailedServiceLog);
		LOGGER.error("Error attempting to write log to index (see original log message above): "
				+ e.getMessage());
	}
	
	
	/** Writes the provided service log information to log4j log. */
	private static void writeServiceLogWithLog4j(String message,
			DetailedServiceLog detailedServiceLog) {
		StringBuilder logMessage = new StringBuilder();
		logMessage.append(message);
		// Without a detailed log, only the message itself is logged.
		if (detailedServiceLog != null) {
			for (LoggingEventTransport event : detailedServiceLog
					.getLoggingEvents()) {
				// The first event follows the message with no separator, and each event is
				// followed by a newline.
				logMessage.append(event.toString());
				logMessage.append("\n");
			}
		}
		LOGGER.error(logMessage);
	}
	
	
	/**
	 * Stores the service log in the index system. This includes both the short
	 * index, which only references the service log and the detailed log store,
	 * which contains the full log contents, including logging events and the
	 * regular log output. Also, will attempt to write into the logger if writing to the
	 * index system raises an exception.
	 * 
	 * @param shortServiceLog
	 *            the entry in the short service log index
	 * @param detailedLog
	 *            the detailed log. This might be null.
	 * @param serviceLogLevel
	 *            The log level configuration used in this system.
	 */
	public static void writeServiceLog(ShortServiceLog shortServiceLog,
			DetailedServiceLog detailedLog, ELogLevel serviceLogLevel,
			IStorageSystemProvider storageSystemProvider, String project) {

		// Filtering happens before any storage access, so suppressed logs never touch the index.
		if (!shouldWriteLog(shortServiceLog.getErrorCount(),
				shortServiceLog.getWarningCount(), serviceLogLevel)) {
			return;
		}

		try {
			if (LogServiceUtils.requiresGlobalLog(project)) {
				LogServiceUtils.getGlobalServiceLogIndex(storageSystemProvider).insertLog(shortServiceLog, detailedLog);
			} else {
				LogServiceUtils.getProjectServiceLogIndex(storageSystemProvider, project).insertLog(shortServiceLog, detailedLog);
			}
		} catch (StorageException e) {
			// The short log's toString serves as the message in the log4j fallback.
			fallbackToLog4jLogging(shortServiceLog.toString(), detailedLog, e);
		}
	}
	
	/**
	 * Determines if a log should be written according to the set
	 * {@link ELogLevel}. Note that this method might be called even if no error
	 * has occurred.
	 */
	private static boolean shouldWriteLog(int errorCount, int warningCount,
			ELogLevel logLevel) {
		// OFF and FATAL never write. WARN writes only if there was an error or warning, and ERROR
		// only if there was an error. Every other level writes always, including calls with zero
		// errors and warnings.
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
