package org.solmerio.engine.persistence.index;

import java.util.OptionalLong;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Indexes that record when their elements last changed.
 */
public interface IChangeTrackingIndex {

	/**
	 * Returns the timestamp of the last change to an element in this index. If no changes have yet been recorded, an
	 * empty Optional object is returned.
	 */
	OptionalLong getLastChangeTimestamp() throws StorageException;

}
