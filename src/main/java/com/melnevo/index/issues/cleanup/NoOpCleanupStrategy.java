/*
 * Never asks for a cleanup, so cleanupPerformed should never be reached, and it throws an
 * IllegalStateException if it is called.
 */
package com.melnevo.index.issues.cleanup;

import java.time.Instant;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * A no-op cleanup strategy.
 */
public final class NoOpCleanupStrategy implements IWorkItemCleanupStrategy {
	@Override
	public boolean shouldPerformCleanup(Instant timestamp) throws StorageException {
		return false;
	}

	@Override
	public void cleanupPerformed(Instant timestamp) throws StorageException {
		throw new IllegalStateException("Cleanup should not have been performed");
	}
}
