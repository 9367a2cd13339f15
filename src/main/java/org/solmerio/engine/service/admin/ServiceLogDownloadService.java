/*
 * Exports the service log as a text file, filtered by minimum log level and project. The base
 * class writes each short entry as one line, then looks up its detailed entry by timestamp and
 * writes that below it if one exists. This class formats both kinds of entry and decides which
 * entries a regex filter keeps.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Date;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.engine.service.timestamped.ServiceShortLogService;

/**
 * This service provides the possibility to download the service log.
 */
@ASolmeRioService(id = "service-log", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows downloading the service log as a file.")
public class ServiceLogDownloadService
		extends StructuredLogDownloadServiceBase<ShortServiceLog, DetailedServiceLog> {

	@Override
	protected LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> getLogIndex(ELogLevel minLogLevel, String project)
			throws StorageException {
		return ServiceShortLogService
				.createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLogLevel, project);
	}

	@Override
	protected void writeShortEntry(ShortServiceLog entry, PrintWriter writer) {
		// Each field ends with a space and no newline is printed here, because the base class adds
		// the newline after this method returns.
		writer.print(formatTimestamp(entry.getTimestamp()) + " ");
		writer.print(entry.getTarget() + " ");
		writer.print(entry.getHttpMethod() + " ");
		writer.print(entry.getParameters() + " ");
		writer.print(entry.getErrorCount() + " errors ");
		writer.print(entry.getWarningCount() + " warnings ");
	}

	@Override
	protected void writeDetailedEntry(DetailedServiceLog entry, PrintWriter writer) {
		writeDetailedServiceLogEntry(entry, writer);
	}

	/** Write detailed log entry */
	protected static void writeDetailedServiceLogEntry(DetailedServiceLog entry, PrintWriter writer) {
		for (LoggingEventTransport event : entry.getLoggingEvents()) {
			// An event with level ERROR and message "x" prints as "  ERROR   x", because each
			// print adds its own two-space prefix.
			writer.print("  " + event.getLevel() + " ");
			writer.print("  " + event.getMessage());
			writer.println();
		}
	}

	@Override
	protected boolean logEntryMatchesRegex(Pattern regex, ShortServiceLog entry) {
		// Fields are tried in order and the first match returns true; the username is searched
		// even though writeShortEntry does not print it.
		if (regex.matcher(entry.getTarget()).find()) {
			return true;
		}

		// The timestamp is tried both as Date.toString text, which uses the JVM default time zone,
		// and as the raw epoch milliseconds.
		if (regex.matcher(new Date(entry.getTimestamp()).toString()).find()) {
			return true;
		}
		if (regex.matcher(Long.toString(entry.getTimestamp())).find()) {
			return true;
		}
		if (regex.matcher(entry.getHttpMethod()).find()) {
			return true;
		}
		if (regex.matcher(entry.getUsername()).find()) {
			return true;
		}
		if (regex.matcher(entry.getParameters()).find()) {
			return true;
		}

		return false;
	}

	@Override
	protected String getExportedFilename() {
		return "MelnevoServiceLogExport";
	}
}
