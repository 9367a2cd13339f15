package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.StorageException;

/** A storage system will be compacted regularly */
public interface ICompactionCapability extends IStorageInfoCapability {
	/** Run a full compaction */
	void runFullCompaction() throws StorageException;
}
