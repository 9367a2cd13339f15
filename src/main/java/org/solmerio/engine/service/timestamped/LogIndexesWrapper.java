package org.solmerio.engine.service.timestamped;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Combines several log indexes, each tagged with its project, into one view filtered by a minimum
 * log level.
 */
public class LogIndexesWrapper<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> {

	/** Log indexes used by this wrapper, together with their project */
	private final PairList<String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> delegates;

	/** Minimum log level to be returned */
	private final ELogLevel minLogLevel;

	/**
	 * Creates a wrapper with the provided values
	 */
	public LogIndexesWrapper(
			PairList<String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> logIndexes,
			ELogLevel minLogLevel) {
		// Fields are assigned before the check below, but an invalid level still throws, so no
		// instance escapes.
		this.delegates = logIndexes;
		this.minLogLevel = minLogLevel;
		// Only these three levels are accepted, which is why the switch in the private getEntries
		// needs no other case.
		if (!EnumSet.of(ELogLevel.INFO, ELogLevel.ERROR, ELogLevel.WARN).contains(minLogLevel)) {
			throw new IllegalArgumentException("Unsupported value for minimum log level");
		}
	}

	/**
	 * Creates a wrapper from different wrappers by creating a union of the sets of log indexes and log levels.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> create
			(LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>... wrappers) {

		// The fold starts at ERROR and keeps the level with the lowest ordinal among all wrappers.
		// With no wrappers, the result has no indexes and level ERROR.
		ELogLevel minLogLevel = ELogLevel.ERROR;
		PairList<String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> logIndexes = new PairList<>();

		for (LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> wrapper : Arrays.asList(wrappers)) {
			PairList<String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> allProjectsAndIndexes = wrapper
					.getAllProjectsAndIndexes();
			// Pairs are appended in wrapper order. Duplicate projects or indexes are kept, not
			// merged.
			logIndexes.addAll(allProjectsAndIndexes);
			if (wrapper.minLogLevel.ordinal() < minLogLevel.ordinal()) {
				minLogLevel = wrapper.minLogLevel;
			}
		}
		return new LogIndexesWrapper<>(logIndexes, minLogLevel);
	}

	/**
	 * Returns the log entries of all indexes that are at least at the minimum log level.
	 * 
	 * @throws StorageException
	 */
	public List<SHORT_LOG_ENTRY> getEntries(long startTimestamp, long endTimestamp, boolean newestEntriesFirst)
			throws StorageException {

		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		// Entries from all indexes are gathered before one final sort, so the output order does
		// not depend on index order.
		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : getAllIndexes()) {
			// Add filtered entries
			result.addAll(getEntries(next, minLogLevel, startTimestamp, endTimestamp));
		}

		// Sorts by the entries' natural order. newestEntriesFirst reverses it.
		Comparator<SHORT_LOG_ENTRY> entryComparator = Comparator.naturalOrder();
		if (newestEntriesFirst) {
			entryComparator = entryComparator.reversed();
		}
		return CollectionUtils.sort(result, entryComparator);
	}

	/**
	 * Returns a collection of filtered entries using the given index and details for the operation.
	 * 
	 * @throws StorageException
	 */
	private List<SHORT_LOG_ENTRY> getEntries(LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			ELogLevel minLogLevel, long startTimestamp, long endTimestamp) throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		// The cases fall through on purpose. INFO collects INFO, WARN and ERROR entries, WARN
		// collects WARN and ERROR, and ERROR collects only ERROR.
		switch (minLogLevel) {
		case INFO:
			// Collect info entries
			result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.INFO, startTimestamp, endTimestamp));
		case WARN:
			// Collect warn entries
			result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.WARN, startTimestamp, endTimestamp));
		case ERROR:
			// Collect error entries
			result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.ERROR, startTimestamp, endTimestamp));
			// Stop after ERROR so control does not reach default.
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Returns the detailed log entries matching the given timestamp.
	 * 
	 * @throws StorageException
	 */
	public DETAILED_LOG_ENTRY getDetailedLog(long timestamp) throws StorageException {
		// Indexes are searched in stored order, and the first non-null match wins. Null means no
		// index has an entry for that timestamp.
		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : getAllIndexes()) {
			DETAILED_LOG_ENTRY detailedLog = next.getDetailedLog(timestamp);
			if (detailedLog != null) {
				return detailedLog;
			}
		}
		return null;
	}

	/**
	 * Deletes all the entries of all wrapped indexes.
	 * 
	 * @throws StorageException
	 */
	public void deleteAllEntries() throws StorageException {
		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : getAllIndexes()) {
			// Clears every wrapped index, including indexes shared with other wrappers.
			next.clearAll();
		}
	}

	/**
	 * @return the list of all polymorphic {@link LogIndexBase} instances hold by this instance
	 */
	public List<LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> getAllIndexes() {
		// Returns the indexes in stored order, which sets the search order for getDetailedLog.
		return delegates.extractSecondList();

	}

	/**
	 * @return all {@link LogIndexBase} instances hold by this instance together with their project
	 */
	public PairList<String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> getAllProjectsAndIndexes() {
		// Returns the stored list itself, which create appends into its new list.
		return delegates;
	}

}
