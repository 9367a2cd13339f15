package org.solmerio.engine.service.timestamped;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.base.ITimestampedIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.predicate.IPredicate;
import org.solmerio.lib.commons.predicate.PredicateUtils;

/**
 * An implementation of {@link ITimestampedIndex} that wraps an {@link LogIndexBase} and returns
 * only entries above/equal a given minimum log level. It allows to filter a log index for
 * projects. Note that currently only LogSeverities at Info/Warn/Error level are supported.
 */
public abstract class FilteredLogIndexWrapperBase<
		SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends TimestampedObjectBase>
		implements ITimestampedIndex<SHORT_LOG_ENTRY> {

	/** the underlying index */
	private final LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> delegate;

	/** The minimum log level the index should return */
	private final ELogLevel minLogLevel;

	/** The name of the project to filter for. */
	protected final String project;

	/** Constructor. */
	public FilteredLogIndexWrapperBase(
			LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> logIndex,
			ELogLevel minLogLevel, String project) {
		delegate = logIndex;
		this.minLogLevel = minLogLevel;
		if (!EnumSet.of(ELogLevel.INFO, ELogLevel.ERROR, ELogLevel.WARN)
				.contains(minLogLevel)) {
			throw new IllegalArgumentException("Unsopported value for minimum log level");
		}
		this.project = project;
	}

	/** Delegates to underlying index. */
	@Override
	public long getOldestTimestamp() throws StorageException {
		return delegate.getOldestTimestamp();
	}

	/** Delegates to underlying index. */
	@Override
	public long getNewestTimestamp() throws StorageException {
		return delegate.getNewestTimestamp();
	}

	/** Returns only entries with adequate severities between the given timestamps. */
	public List<SHORT_LOG_ENTRY> getEntries(long startTimestamp, long endTimestamp)
			throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<SHORT_LOG_ENTRY>();
		// we excepect the LogSeverity to be Info/Warn/Error so we use a
		// fallthrough here
		// get the lowest level first and then add the higher levels
		switch (minLogLevel) {
		case INFO:
			result.addAll(delegate.getInfoEntries(startTimestamp, endTimestamp));
		case WARN:
			result.addAll(delegate.getWarnEntries(startTimestamp, endTimestamp));
		case ERROR:
			result.addAll(delegate.getErrorEntries(startTimestamp, endTimestamp));
		default:
			break;
		}

		result = filter(result);
		return CollectionUtils.sort(result);
	}

	/** {@inheritDoc} */
	@Override
	public List<SHORT_LOG_ENTRY> getEntries(List<Long> timestamps) throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<SHORT_LOG_ENTRY>();

		switch (minLogLevel) {
		case INFO:
			result.addAll(delegate.getInfoEntries(timestamps));
		case WARN:
			result.addAll(delegate.getWarnEntries(timestamps));
		case ERROR:
			result.addAll(delegate.getErrorEntries(timestamps));
		default:
			break;
		}
		result = filter(result);
		return CollectionUtils.sort(result);
	}

	/** Delegates to the log. */
	public DETAILED_LOG_ENTRY getDetailedLog(long timestamp) throws StorageException {
		return delegate.getDetailedLog(timestamp);
	}

	/**
	 * Filters the list according to the filter predicate, if a project is set.
	 */
	private List<SHORT_LOG_ENTRY> filter(List<SHORT_LOG_ENTRY> result) {
		if (project != null) {
			return PredicateUtils.obtainContained(result, getFilterPredicate());
		}
		return result;
	}

	/** Return the specific predicate to filter messages. */
	public abstract IPredicate<SHORT_LOG_ENTRY> getFilterPredicate();

	/**
	 * Deletes all entries from the underlying LogIndex.
	 */
	public void deleteAllEntries() throws StorageException {
		delegate.clearAll();
	}

}
