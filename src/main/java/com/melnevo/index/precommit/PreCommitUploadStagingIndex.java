package com.melnevo.index.precommit;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Storage of a pre-commit upload before persisting it.
 *
 * Content of a upload is a single {@link PreCommitUploadCommit}.
 */
@Index(name = PreCommitUploadStagingIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED, // each uploaded commit (per branch and timestamp) can only map to one upload commit
		EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK
})
public class PreCommitUploadStagingIndex extends CommitAssociatedExternalUploadIndexBase<PreCommitUploadCommit> {

	/** The name of this index. */
	public static final String INDEX_NAME = "pre-commit-staging";

	/** Constructor. */
	public PreCommitUploadStagingIndex(IStore store) {
		// The annotation refers to INDEX_NAME, so renaming the constant renames the stored index.
		// Branched storage keeps one PreCommitUploadCommit per branch and timestamp.
		super(store);
	}

}
