/*
 * Holds the uploaded blacklist commits, stored per branch, before processing. The persister opens
 * it on a branch commit reading store to read each node's commit, and the retriever reads its raw
 * store to build the commit tree.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * A global staging area that contains the finding blacklist commits.
 */
@Index(name = FindingBlacklistStagingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.BACKUP,
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class FindingBlacklistStagingIndex extends CommitAssociatedExternalUploadIndexBase<FindingBlacklistCommit>
		implements IProjectIndex {

	/**
	 * The name of this index.
	 */
	public static final String INDEX_NAME = "finding-blacklist-staging";

	/**
	 * Constructor
	 */
	public FindingBlacklistStagingIndex(IStore store) {
		// All storage behaviour comes from the commit-associated upload base typed to
		// FindingBlacklistCommit.
		super(store);
	}

}
