package com.melnevo.index.issues.cleanup;

import java.time.Instant;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface for persisting the last cleanup timestamp between analysis runs.
 * <p>
 * This is useful e.g. if {@link MelnevoIssue}s should be deleted once a day or only every {@code Nth} poll.
 */
public interface IWorkItemCleanupStrategy {

	/**
	 * Checks whether a cleanup should be performed.
	 */
	boolean shouldPerformCleanup(Instant timestamp) throws StorageException;

	/** Stores the date of the cleanup in persistent storage. */
	void cleanupPerformed(Instant timestamp) throws StorageException;

}
