package com.melnevo.index.external;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * There are some infos that we need to store for all uploaded commits, that are
 * valid across all partitions. This information is stored in the
 * {@link #COMMIT_KEY}.
 */
public abstract class ExternalUploadIndexBase<COMMIT extends Serializable> extends IndexBase implements IProjectIndex {

	/** Key for the general information about this commit. */
	public static final String COMMIT_KEY = "#-#commit#-#";

	/** Constructor. */
	protected ExternalUploadIndexBase(IStore store) {
		super(store);
	}

	/** Returns information about the commit. */
	public COMMIT getCommitInfo() throws StorageException {
		// Unchecked cast; the stored object must be of the type the subclass wrote.
		return (COMMIT) StorageUtils.deserialize(store.getWithString(COMMIT_KEY));
	}

	/** Sets information about the commit. */
	public void setCommitInfo(COMMIT commitInfo) throws StorageException {
		// Overwrites any earlier commit info for the same commit.
		store.putWithString(COMMIT_KEY, StorageUtils.serialize(commitInfo));
	}
}
