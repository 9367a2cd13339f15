/*
 * Allows at most one cleanup per calendar day. It stores the last cleanup time in the work item
 * cleanup index and compares calendar dates in the zone given by DateTimeUtils.getZone().
 */
package com.melnevo.index.issues.cleanup;

import java.time.Instant;
import java.time.LocalDate;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Implements a cleanup strategy that is executed once a day.
 */
public class OnceEveryDayCleanupStrategy implements IWorkItemCleanupStrategy {

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = WorkItemCleanupIndex.INDEX_PLACEHOLDER)
	private WorkItemCleanupIndex index;

	private static final String CLEANUP_INDEX_KEY =
			OnceEveryDayCleanupStrategy.class.getSimpleName() + "-last-cleanup-date";

	@Override
	public boolean shouldPerformCleanup(Instant timestamp) throws StorageException {
		// If nothing is stored yet, the epoch is used, so the first check allows a cleanup for any
		// timestamp on a later date.
		Instant lastCleanup = index.getValue(CLEANUP_INDEX_KEY, Instant.class).orElse(Instant.EPOCH);

		LocalDate lastCleanupDate = LocalDate.ofInstant(lastCleanup, DateTimeUtils.getZone());
		LocalDate currentDate = LocalDate.ofInstant(timestamp, DateTimeUtils.getZone());

		// Compares dates, not elapsed time; a cleanup at 23:50 allows the next one at 00:10 the
		// following day. A timestamp on the same or an earlier date returns false.
		return currentDate.isAfter(lastCleanupDate);
	}

	@Override
	public void cleanupPerformed(Instant timestamp) throws StorageException {
		index.setValue(CLEANUP_INDEX_KEY, timestamp);
	}
}
