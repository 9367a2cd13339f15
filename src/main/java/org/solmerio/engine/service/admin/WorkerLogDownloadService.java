/*
 * Fills in the worker-log specifics for the structured log download base class: which log indexes
 * to read, how to print short and detailed entries as text, how a regex filter matches a short
 * entry, and the export filename. getLogIndex picks the source from the project argument: an empty
 * value means all worker logs, the "##maintenance##" marker means the global maintenance worker
 * log, and any other value means that project's worker log. The entry writers are static so the
 * formatting can be reused without an instance.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Date;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.CriticalEventShortWorkerLog;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The service allows downloading the worker log as a file.
 */
@ASolmeRioService(id = "worker-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Allows downloading the worker log as a file.")
public class WorkerLogDownloadService extends
		StructuredLogDownloadServiceBase<ShortWorkerLog, DetailedWorkerLog> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexesWrapper<ShortWorkerLog, DetailedWorkerLog> getLogIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		// worker log of a single project or of the maintenance jobs
		if (!StringUtils.isEmpty(project)) {
			// Despite its name, this holds either the global maintenance log or a single project's
			// log, depending on the branch below.
			LogIndexBase<ShortWorkerLog, DetailedWorkerLog> globalWorkerLogStore;
			// This marker value is checked before treating the argument as a project name, so it
			// selects the root storage's worker log.
			if ("##maintenance##".equals(project)) {
				globalWorkerLogStore = LogServiceUtils
						.getGlobalWorkerLogIndex(getServiceInfo()
								.getRootStorageSystemProvider());
			} else {
				// Opening the named project's storage system can throw StorageException, for
				// example when the project cannot be opened.
				globalWorkerLogStore = LogServiceUtils.getProjectWorkerLogIndex(project,
						getProjectStorageSystem(project));
			}
			// A single pair keyed by the given name, so the maintenance marker itself serves as
			// the key for the maintenance log.
			return new LogIndexesWrapper<>(PairList.from(project, globalWorkerLogStore),
					minLogLevel);
		}

		// global overview over all projects
		return new LogIndexesWrapper<>(LogServiceUtils.getAllWorkerLogIndexes(
				getServiceInfo().getRootStorageSystemProvider(), false), minLogLevel);
	}

	/** {@inheritDoc} */
	@Override
	protected void writeShortEntry(ShortWorkerLog entry, PrintWriter writer) {
		// Delegates to the static writer so the same format is used wherever short worker entries
		// are printed.
		writeShortWorkerLogEntry(entry, writer);
	}

	/** Writes a short worker log entry to the print writer. */
	protected static void writeShortWorkerLogEntry(ShortWorkerLog entry, PrintWriter writer) {
		// Each field is followed by one space and no line break is written here; for example, a
		// start of 1000 and a finish of 1350 print "took 350ms".
		writer.print(formatTimestamp(entry.getStartTime()) + " ");
		writer.print(entry.getProjectName() + " ");
		writer.print(entry.getTriggerName() + " ");
		writer.print(entry.getTimestamp() + " ");
		writer.print(entry.getWorkerId() + " ");
		// Duration is finish minus start in milliseconds, computed from the entry's raw times.
		writer.print("took " + (entry.getFinishTime() - entry.getStartTime()) + "ms ");
		// Only critical-event entries carry a scheduling reason, printed between the duration and
		// the error and warning counts.
		if (entry instanceof CriticalEventShortWorkerLog) {
			writer.print(((CriticalEventShortWorkerLog) entry).getSchedulingReason()
					+ " ");
		}
		writer.print(entry.getErrorCount() + " errors ");
		writer.print(entry.getWarningCount() + " warnings ");
	}

	/** {@inheritDoc} */
	@Override
	protected void writeDetailedEntry(DetailedWorkerLog entry, PrintWriter writer) {
		writeDetailedWorkerLogEntry(entry, writer);
	}

	/** Writes a detailed worker log entry to the print writer. */
	protected static void writeDetailedWorkerLogEntry(DetailedWorkerLog entry,
			PrintWriter writer) {
		// Writes one line per logging event, each field prefixed by two spaces, such as "  WARN
		// procName   message".
		for (LoggingEventTransport loggingEvent : entry.getLoggingEvents()) {
			writer.print("  " + loggingEvent.getLevel() + " ");
			writer.print("  " + loggingEvent.getProcessorName() + " ");
			writer.print("  " + loggingEvent.getMessage());
			writer.println();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean logEntryMatchesRegex(Pattern regex, ShortWorkerLog entry) {
		// Uses find, so a match anywhere in a field counts; the start time is tested as raw
		// milliseconds, the timestamp as Date.toString in the default time zone, and the regex
		// "35" would match a duration of 350.
		return (entry.getAnalyzedCommit() != null && regex.matcher(
				entry.getAnalyzedCommit().toString()).find())
				|| regex.matcher(Long.toString(entry.getStartTime())).find()
				|| regex.matcher(new Date(entry.getTimestamp()).toString()).find()
				|| regex.matcher(entry.getProjectName()).find()
				|| regex.matcher(entry.getTriggerName()).find()
				|| regex.matcher(entry.getWorkerId()).find()
				|| regex.matcher(
						Long.toString(entry.getFinishTime() - entry.getStartTime()))
						.find();
	}

	/** {@inheritDoc} */
	@Override
	protected String getExportedFilename() {
		// Returned as the name of the downloaded export file.
		return "MelnevoWorkerLogExport";
	}
}
