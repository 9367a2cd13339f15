package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.List;

import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;

/**
 * Makes it easy to generate a structured log file text report of all log
 * messages of a structured log.
 */
public abstract class StructuredLogDownloadServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends LogDownloadServiceBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> {

	/** Writes a short entry to the specified writer */
	protected abstract void writeShortEntry(SHORT_LOG_ENTRY entry, PrintWriter writer);

	/** Writes a detailed entry to the specified writer */
	protected abstract void writeDetailedEntry(DETAILED_LOG_ENTRY entry, PrintWriter writer);

	@Override
	protected void writeEntries(LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			PrintWriter writer, List<SHORT_LOG_ENTRY> logEntries) throws StorageException {
		for (SHORT_LOG_ENTRY entry : logEntries) {
			writeShortEntry(entry, writer);
			writer.println();

			DETAILED_LOG_ENTRY details = index.getDetailedLog(entry.getTimestamp());
			if (details != null) {
				writeDetailedEntry(details, writer);
				writer.println();
			}
		}
	}
}
