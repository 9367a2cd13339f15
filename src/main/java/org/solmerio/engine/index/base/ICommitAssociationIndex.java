package org.solmerio.engine.index.base;

import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Base interface for all commit association indices. */
public interface ICommitAssociationIndex<T extends CommitAssociatedObjectBase> {

	/** Returns the oldest timestamp in the index. */
	public long getOldestTimestamp() throws StorageException;

	/** Returns the newest timestamp in the index. */
	public long getNewestTimestamp() throws StorageException;

	/**
	 * Returns the entries associated with commits between the two given
	 * timestamps. The entries are returned in the temporal order of the
	 * associated commits.
	 */
	List<T> getEntries(long startTimestamp, long endTimestamp)
			throws StorageException;

	/** Returns the entries associated with the given commits. */
	public List<T> getEntries(List<? extends CommitDescriptor> commits)
			throws StorageException;
}
