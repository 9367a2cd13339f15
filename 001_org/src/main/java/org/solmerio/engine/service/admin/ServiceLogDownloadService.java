/*
 * Supplies the text download of the service log: getLogIndex wraps the global "service-log" index
 * in a filter built from the minimum log level and project, and the two write methods format the
 * short and detailed form of each entry. These overrides feed StructuredLogDownloadServiceBase.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Date;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.index.DetailedServiceLog;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.index.ShortServiceLog;
import org.solmerio.engine.service.timestamped.FilteredLogIndexWrapperBase;
import org.solmerio.lib.commons.predicate.IPredicate;

/**
 * Allows downloading the service log as a file.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows downloading the service log as a file.")
public class ServiceLogDownloadService extends StructuredLogDownloadServiceBase<ShortServiceLog, DetailedServiceLog> {

	/** {@inheritDoc} */
	@Override
	protected FilteredLogIndexWrapperBase<ShortServiceLog, DetailedServiceLog> getLogIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		return new FilteredLogIndexWrapperBase<ShortServiceLog, DetailedServiceLog>(
				openIndexGlobal("service-log",
						ServiceLogIndex.class, null), minLogLevel, project) {

			/** {@inheritDoc} */
			@Override
			public IPredicate<ShortServiceLog> getFilterPredicate() {
				// Keeps entries whose target contains "p/" followed by the project name. For
				// example, project "demo" keeps an entry whose target contains "p/demo".
				return LogServiceUtils
						.getServiceLogProjectFilterPredicate(this.project);
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	protected void writeShortEntry(ShortServiceLog entry, PrintWriter writer) {
		// The short entry's fields go on one line, each followed by a space. This method never
		// prints a newline, so it does not end that line.
		writer.print(DATE_FORMAT.format(new Date(entry.getTimestamp())) + " ");
		writer.print(entry.getTarget() + " ");
		writer.print(entry.getHttpMethod() + " ");
		writer.print(entry.getParameters() + " ");
		writer.print(entry.getErrorCount() + " errors ");
		writer.print(entry.getWarningCount() + " warnings ");
	}

	/** {@inheritDoc} */
	@Override
	protected void writeDetailedEntry(DetailedServiceLog entry,
			PrintWriter writer) {
		// Writes each logging event on its own line, indented, with its level followed by its
		// message.
		for (LoggingEventTransport event : entry.getLoggingEvents()) {
			writer.print("  " + event.getLevel() + " ");
			writer.print("  " + event.getMessage());
			writer.println();
		}
	}
}
