/*
 * Supplies the worker log download with its index and its text format. getLogIndex wraps the
 * global "worker-log" index in a filter whose predicate keeps entries of the requested project.
 * The inherited writeEntries then prints each short entry via writeShortEntry and, when a detailed
 * log exists for that entry's timestamp, its events via writeDetailedEntry.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Date;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.timestamped.FilteredLogIndexWrapperBase;
import org.solmerio.lib.commons.predicate.IPredicate;

/**
 * Allows downloading the worker log as a file.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows downloading the worker log as a file.")
public class WorkerLogDownloadService extends
		StructuredLogDownloadServiceBase<ShortWorkerLog, DetailedWorkerLog> {

	/** Returns a worker log index filtered by the given project. */
	@Override
	protected FilteredLogIndexWrapperBase<ShortWorkerLog, DetailedWorkerLog> getLogIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		// The anonymous subclass gets minLogLevel and project through the wrapper constructor, and
		// its predicate reads the project back from the wrapper's own field.
		FilteredLogIndexWrapperBase<ShortWorkerLog, DetailedWorkerLog> wrapper = new FilteredLogIndexWrapperBase<ShortWorkerLog, DetailedWorkerLog>(
				openIndexGlobal("worker-log", WorkerLogIndex.class, null),
				minLogLevel, project) {
			@Override
			public IPredicate<ShortWorkerLog> getFilterPredicate() {
				// The predicate is built from the project alone; minLogLevel does not reach it
				// here.
				return LogServiceUtils
						.getWorkerLogProjectFilterPredicate(this.project);
			}
		};
		return wrapper;
	}

	/** {@inheritDoc} */
	@Override
	protected void writeShortEntry(ShortWorkerLog entry, PrintWriter writer) {
		writer.print(DATE_FORMAT.format(new Date(entry.getStartTime())) + " ");
		writer.print(entry.getProjectName() + " ");
		writer.print(entry.getTriggerName() + " ");
		// The raw timestamp is printed, not formatted, and it is the same key writeEntries uses to
		// look up the detailed log.
		writer.print(entry.getTimestamp() + " ");
		writer.print(entry.getWorkerId() + " ");
		// The duration is finish minus start in milliseconds, e.g. start 1000 and finish 1250
		// print "took 250ms ".
		writer.print("took "
				+ String.valueOf(entry.getFinishTime() - entry.getStartTime())
				+ "ms ");
		writer.print(entry.getErrorCount() + " errors ");
		writer.print(entry.getWarningCount() + " warnings ");
	}

	/** {@inheritDoc} */
	@Override
	protected void writeDetailedEntry(DetailedWorkerLog entry,
			PrintWriter writer) {
		// Each event takes one line, each field prefixed by two spaces, e.g. "  WARN   parser
		// message".
		for (LoggingEventTransport event : entry.getLoggingEvents()) {
			writer.print("  " + event.getLevel() + " ");
			writer.print("  " + event.getProcessorName() + " ");
			writer.print("  " + event.getMessage());
			writer.println();
		}
	}
}
