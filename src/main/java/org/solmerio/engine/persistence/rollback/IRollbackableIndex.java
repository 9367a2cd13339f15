package org.solmerio.engine.persistence.rollback;

import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index that has to take part in a rollback of the project data, i.e. whose content has to be reset to the state of
 * the given timestamps of the branches.
 */
public interface IRollbackableIndex {

	/**
	 * Rolls the index back so that for each branch only the data up to (and including) the given timestamp remains.
	 *
	 * @param timestampByBranch
	 *            the timestamp to roll back to for each branch.
	 * @param rollbackId
	 *            identifies the rollback, which spans all indexes of a project.
	 */
	default void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		performRollback(timestampByBranch);
	}

	/**
	 * Rolls the index back so that for each branch only the data up to (and including) the given timestamp remains.
	 * Implementations override either this method or {@link #performRollback(Map, UUID)}; each delegates to the other
	 * by default.
	 */
	default void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		performRollback(timestampByBranch, UUID.randomUUID());
	}
}
