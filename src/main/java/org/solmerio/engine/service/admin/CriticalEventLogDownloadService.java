/*
 * Exports critical-event logs as a downloadable file by merging two log sources: critical service
 * events and critical worker events. getLogIndex builds one index wrapper from both sources, so a
 * single export covers both kinds of entry. The write and match hooks check each entry's runtime
 * type and pass it to the matching formatter; service and worker formatting reuses static writers
 * of ServiceLogDownloadService and WorkerLogDownloadService. Regex filtering inspects critical
 * service event entries only, so worker entries never pass a filter.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Date;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.timestamped.CriticalEventShortLogService;
import org.solmerio.engine.service.timestamped.CriticalEventWorkerShortLogService;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides a service for downloading the {@link ShortCriticalEventLog}'s and
 * {@link ShortWorkerLog}'s as a file.
 */
@ASolmeRioService(id = "event-log", scopes = {
		ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "Allows downloading the critical event service log as a file.")
public class CriticalEventLogDownloadService extends
		StructuredLogDownloadServiceBase<ShortLogEntryBase, DetailedLogEntryBase> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexesWrapper<ShortLogEntryBase, DetailedLogEntryBase> getLogIndex(ELogLevel minLogLevel,
			String project) throws StorageException {
		// Both wrappers are cast to the shared base entry types so their indexes can go into one
		// list; the cast is unchecked because generic types are erased at run time.
		@SuppressWarnings("unchecked")
		LogIndexesWrapper<ShortLogEntryBase, DetailedLogEntryBase> criticalServiceEvents =
				(LogIndexesWrapper<ShortLogEntryBase, DetailedLogEntryBase>) CriticalEventShortLogService
						.createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLogLevel,
								project);
		@SuppressWarnings("unchecked")
		LogIndexesWrapper<ShortLogEntryBase, DetailedLogEntryBase> criticalWorkerEvents =
				(LogIndexesWrapper<ShortLogEntryBase, DetailedLogEntryBase>) CriticalEventWorkerShortLogService
						.createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLogLevel,
								project);

		PairList<String, LogIndexBase<ShortLogEntryBase, DetailedLogEntryBase>> allIndexes = criticalServiceEvents
				.getAllProjectsAndIndexes();
		// Worker event indexes are appended after the service event indexes, so the merged list
		// keeps service indexes first.
		allIndexes.addAll(criticalWorkerEvents.getAllProjectsAndIndexes());

		// The merged wrapper gets the same minimum log level that was used to build both source
		// wrappers.
		return new LogIndexesWrapper<ShortLogEntryBase, DetailedLogEntryBase>(allIndexes, minLogLevel);
	}

	/** {@inheritDoc} */
	@Override
	protected void writeShortEntry(ShortLogEntryBase entry, PrintWriter writer) {
		// An entry of any other type falls through both branches and writes nothing.
		if (entry instanceof ShortCriticalEventLog) {
			ShortCriticalEventLog criticalLogEntry = (ShortCriticalEventLog) entry;
			writeShortCriticalEventLogEntry(criticalLogEntry, writer);
		} else if (entry instanceof ShortWorkerLog) {
			ShortWorkerLog criticalWorkerLogEntry = (ShortWorkerLog) entry;
			WorkerLogDownloadService.writeShortWorkerLogEntry(criticalWorkerLogEntry, writer);
		}
	}

	/**
	 * Directly writes the entry in a human readable format to the given
	 * {@link PrintWriter} so that it can be shown to the user.
	 */
	protected static void writeShortCriticalEventLogEntry(ShortCriticalEventLog entry,
			PrintWriter writer) {
		// Fields are separated by single spaces and no line break is printed, so a line reads like
		// "message: <time> target GET params 2 errors 0 warnings " with a trailing space.
		writer.print(entry.getEventMessage() + ": ");
		writer.print(formatTimestamp(entry.getTimestamp()) + " ");
		writer.print(entry.getTarget() + " ");
		writer.print(entry.getHttpMethod() + " ");
		writer.print(entry.getParameters() + " ");
		writer.print(entry.getErrorCount() + " errors ");
		writer.print(entry.getWarningCount() + " warnings ");
	}

	/** {@inheritDoc} */
	@Override
	protected void writeDetailedEntry(DetailedLogEntryBase entry, PrintWriter writer) {
		// Detailed entries are dispatched the same way as short ones; a type outside the two
		// branches produces no output.
		if (entry instanceof DetailedServiceLog) {
			DetailedServiceLog criticalDetailedLogEntry = (DetailedServiceLog) entry;
			ServiceLogDownloadService.writeDetailedServiceLogEntry(criticalDetailedLogEntry, writer);
		} else if (entry instanceof DetailedWorkerLog) {
			DetailedWorkerLog criticalDetailedWorkerLogEntry = (DetailedWorkerLog) entry;
			WorkerLogDownloadService.writeDetailedWorkerLogEntry(criticalDetailedWorkerLogEntry, writer);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean logEntryMatchesRegex(Pattern regex, ShortLogEntryBase entry) {
		// Checks run in order and the first field that contains a match returns true; a worker
		// entry skips the whole block and returns false.
		if (entry instanceof ShortCriticalEventLog) {
			ShortCriticalEventLog criticalLogEntry = (ShortCriticalEventLog) entry;

			// check event message, e.g. "Trigger <trigger id>"
			String triggerMessage = "Trigger " + criticalLogEntry.getEventMessage();
			// Because of the added prefix, a pattern such as "^Trigger" matches every critical
			// event entry, even though the prefix is not part of the stored message.
			if (regex.matcher(triggerMessage).find()) {
				return true;
			}

			// check triggered project name
			if (criticalLogEntry.getProjectName() != null
					&& regex.matcher(criticalLogEntry.getProjectName()).find()) {
				return true;
			}

			// check parameters
			if (regex.matcher(criticalLogEntry.getParameters()).find()) {
				return true;
			}

			// check target
			if (regex.matcher(criticalLogEntry.getTarget()).find()) {
				return true;
			}

			// check timestamp

			if (regex.matcher(new Date(criticalLogEntry.getTimestamp()).toString()).find()) {
				return true;
			}

			// The raw epoch milliseconds are also searched, so a pattern on digits can match an
			// exact timestamp.
			if (regex.matcher(Long.toString(criticalLogEntry.getTimestamp())).find()) {
				return true;
			}

			// check request method
			if (regex.matcher(criticalLogEntry.getHttpMethod()).find()) {
				return true;
			}

			// The username is checked last; it can be searched but is not printed by the short
			// writer.
			if (regex.matcher(criticalLogEntry.getUsername()).find()) {
				return true;
			}
		}
		// This is reached when no field matched, or when the entry is not a critical service
		// event.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected String getExportedFilename() {
		// Returns the base name used for the exported file.
		return "MelnevoCriticalEventLogExport";
	}

}
