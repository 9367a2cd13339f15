package com.melnevo.index.issues.cleanup;

import com.google.common.annotations.VisibleForTesting;

import java.time.Instant;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Implements a cleanup strategy that is executed every {@code Nth} poll. Default is 0 which means the strategy is
 * disabled.
 */
public class OnceEveryNthPollCleanupStrategy implements IWorkItemCleanupStrategy {

	public static final String CLEANUP_EVERY_NTH_POLL_PARAMETER_NAME = "cleanupEveryNthPoll";

	/**
	 * The key is built from the daily strategy's class name, so both strategies share the index
	 * with distinct suffixes; renaming that class orphans stored counters.
	 */
	private static final String CLEANUP_INDEX_KEY =
			OnceEveryDayCleanupStrategy.class.getSimpleName() + "-calls-without-cleanup";

	/**
	 * Zero or negative disables cleanup; one cleans on every poll.
	 */
	@StepParameter(value = CLEANUP_EVERY_NTH_POLL_PARAMETER_NAME, optional = true)
	private int cleanupEveryNthPoll = 0;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = WorkItemCleanupIndex.INDEX_PLACEHOLDER)
	private WorkItemCleanupIndex index;

	public OnceEveryNthPollCleanupStrategy() {
	}

	/**
	 * Lets tests inject the interval and index without field injection.
	 */
	@VisibleForTesting
	OnceEveryNthPollCleanupStrategy(int cleanupEveryNthPoll, WorkItemCleanupIndex index) {
		this.cleanupEveryNthPoll = cleanupEveryNthPoll;
		this.index = index;
	}

	@Override
	public boolean shouldPerformCleanup(Instant timestamp) throws StorageException {
		// not configured
		if (cleanupEveryNthPoll <= 0) {
			return false;
		}

		// short-circuit if cleanup should be performed on every invocation
		if (cleanupEveryNthPoll == 1) {
			// Skips index reads and writes entirely; cleanupPerformed still resets the counter
			// afterwards.
			return true;
		}

		// Counts this call as well; e.g. with N=3 and a stored 2, this gives 3 and triggers
		// cleanup.
		int callsWithoutCleanup = index.getValue(CLEANUP_INDEX_KEY, Integer.class).orElse(0) + 1;

		// The counter is not written here; cleanupPerformed resets it to 0, and if that never
		// happens the next poll triggers again.
		if (callsWithoutCleanup >= cleanupEveryNthPoll) {
			// we can perform the cleanup and the calls without such a cleanup will be reset later
			return true;
		}

		// Persisted only on the non-cleanup path, so the count grows by one per skipped poll.
		index.setValue(CLEANUP_INDEX_KEY, callsWithoutCleanup);
		return false;
	}

	@Override
	public void cleanupPerformed(Instant timestamp) throws StorageException {
		// reset the counter
		index.setValue(CLEANUP_INDEX_KEY, 0);
	}
}
