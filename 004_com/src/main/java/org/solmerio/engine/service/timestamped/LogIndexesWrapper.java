package org.solmerio.engine.service.timestamped;

import java.util.ArrayList;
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
 * A class, that delegates to one or more log indexes and stores the minimum log
 * level that this index should retrieve.
 */
public class LogIndexesWrapper<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> {

	/** Delegates for searching the requested entries */
	private final PairList<String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> delegates;

	/** The minimum log level to include in the results. */
	private final ELogLevel minLogLevel;

	/** Constructor. */
	public LogIndexesWrapper(
			PairList<String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> logIndexes,
			ELogLevel minLogLevel) {
		this.delegates = logIndexes;
		this.minLogLevel = minLogLevel;
		// Only INFO, WARN and ERROR are accepted, because getEntries below maps exactly these
		// three onto index levels; any other level would select no entries at all.
		if (!EnumSet.of(ELogLevel.INFO, ELogLevel.ERROR, ELogLevel.WARN).contains(minLogLevel)) {
			throw new IllegalArgumentException("Unsupported value for minimum log level");
		}
	}

	/**
	 * Returns the entries of all wrapped indexes between the given timestamps,
	 * sorted by timestamp.
	 */
	public List<SHORT_LOG_ENTRY> getEntries(long startTimestamp,
			long endTimestamp, boolean newestEntriesFirst) throws StorageException {

		// Entries from the different indexes are only concatenated here, so the sort below is what
		// gives one timestamp-ordered list across all projects.
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();

		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : getAllIndexes()) {
			result.addAll(getEntries(next, minLogLevel, startTimestamp, endTimestamp));
		}

		// The order is the entries' natural ordering, which the callers treat as ascending by
		// timestamp; reversing it puts the newest entries first.
		Comparator<SHORT_LOG_ENTRY> entryComparator = Comparator.naturalOrder();
		if (newestEntriesFirst) {
			entryComparator = entryComparator.reversed();
		}

		return CollectionUtils.sort(result, entryComparator);
	}

	/**
	 * Retrieves the entries between the given timestamps from the given index.
	 * To select the entries that are contained in the given index depending on
	 * the given {@link #minLogLevel}, basically every level is summarized to
	 * every more severe level using the switch-fall-through structure.
	 */
	private List<SHORT_LOG_ENTRY> getEntries(
			LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			ELogLevel minLogLevel,
			long startTimestamp, long endTimestamp) throws StorageException {

		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		// The fall-through makes each level include every more severe one: INFO queries all three
		// index levels, WARN queries WARN and ERROR, and ERROR queries ERROR only.
		switch (minLogLevel) {
		case INFO:
			result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.INFO, startTimestamp, endTimestamp));
			//$FALL-THROUGH$
		case WARN:
			result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.WARN, startTimestamp, endTimestamp));
			//$FALL-THROUGH$
		case ERROR:
			result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.ERROR, startTimestamp, endTimestamp));
			break;
		// Unreachable in practice because the constructor rejects every other level; it yields an
		// empty list rather than failing.
		default:
			break;
		}
		return result;
	}

	/**
	 * See {@link LogIndexBase#getDetailedLog(long)}.
	 */
	public DETAILED_LOG_ENTRY getDetailedLog(long timestamp)
			throws StorageException {

		// The indexes are searched in the order of the delegates and the first non-null hit wins.
		// Null means that no wrapped index holds a detailed log for this timestamp.
		for (LogIndexBase<SHORT_LOG_ENTRY,DETAILED_LOG_ENTRY> next : getAllIndexes()) {
			DETAILED_LOG_ENTRY detailedLog = next.getDetailedLog(timestamp);
			if (detailedLog != null) {
				return detailedLog;
			}
		}
		return null;
	}

	/**
	 * Deletes the entries from all wrapped indexes.
	 */
	public void deleteAllEntries() throws StorageException {
		for (LogIndexBase<SHORT_LOG_ENTRY,DETAILED_LOG_ENTRY> next : getAllIndexes()) {
			next.clearAll();
		}
	}

	/**
	 * @return a list of all {@link LogIndexBase}es, that this {@link LogIndexesWrapper} is wrapping.
	 */
	public List<LogIndexBase<SHORT_LOG_ENTRY,DETAILED_LOG_ENTRY>> getAllIndexes() {
		// This is the index half of the project/index pairs, in the same order as the delegates.
		return delegates.extractSecondList();
	}

	/** @see #delegates */
	public PairList<String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> getAllProjectsAndIndexes() {
		return delegates;
	}

}
