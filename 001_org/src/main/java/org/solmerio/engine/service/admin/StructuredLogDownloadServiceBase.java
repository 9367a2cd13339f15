package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.List;

import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.timestamped.FilteredLogIndexWrapperBase;

/** Base class for log download services, which support detailed logs. */
public abstract class StructuredLogDownloadServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends TimestampedObjectBase>
		extends LogDownloadServiceBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> {

	/** Writes the header of an {@link ShortLogEntryBase} to writer. */
	protected abstract void writeShortEntry(SHORT_LOG_ENTRY entry,
			PrintWriter writer);

	/** Writes a detailed log entry to writer. */
	protected abstract void writeDetailedEntry(DETAILED_LOG_ENTRY entry,
			PrintWriter writer);

	/** {@inheritDoc} */
	@Override
	protected void writeEntries(
			FilteredLogIndexWrapperBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			PrintWriter writer, List<SHORT_LOG_ENTRY> logEntries)
			throws StorageException {
		for (SHORT_LOG_ENTRY entry : logEntries) {
			writeShortEntry(entry, writer);
			writer.println();

			// The detailed log is looked up by the short entry's timestamp, so both share that
			// key.
			DETAILED_LOG_ENTRY details = index.getDetailedLog(entry
					.getTimestamp());
			// Short entries may lack a detailed log; in that case only the header line is written.
			if (details != null) {
				writeDetailedEntry(details, writer);
				writer.println();
			}
		}

	}

}
