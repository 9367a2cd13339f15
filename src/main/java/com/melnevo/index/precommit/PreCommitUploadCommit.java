package com.melnevo.index.precommit;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * One pre-commit upload of a user: the files (with content) the user added, changed or deleted
 * relative to the parent commit. It is stored in the {@link PreCommitUploadStagingIndex} at a
 * commit on the user's pre-commit branch.
 */
public class PreCommitUploadCommit extends CommitAssociatedObjectBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The user who uploaded. */
	private final String username;

	/** The commit the upload is based on. */
	private final ParentedCommitDescriptor parentCommit;

	/** The added files (path and content). */
	private final PairList<String, String> newFiles;

	/** The changed files (path and content). */
	private final PairList<String, String> changedFiles;

	/** The paths of the deleted files. */
	private final ArrayList<String> deletedFiles;

	/**
	 * Constructor. The upload's commit is on the user's pre-commit branch, at the current time
	 * (but after the parent commit).
	 */
	public PreCommitUploadCommit(String username, ParentedCommitDescriptor parentCommit,
			PairList<String, String> newFiles, PairList<String, String> changedFiles, List<String> deletedFiles) {
		super(new CommitDescriptor(PreCommitUtils.createPrecommitBranchName(username),
				Math.max(System.currentTimeMillis(), parentCommit.getTimestamp() + 1)));
		this.username = username;
		this.parentCommit = parentCommit;
		this.newFiles = newFiles;
		this.changedFiles = changedFiles;
		this.deletedFiles = new ArrayList<>(deletedFiles);
	}

	/** Returns the user who uploaded. */
	public String getUsername() {
		return username;
	}

	/** Returns the commit the upload is based on. */
	public ParentedCommitDescriptor getParentCommit() {
		return parentCommit;
	}

	/** Returns the added files (path and content). */
	public PairList<String, String> getNewFiles() {
		return newFiles;
	}

	/** Returns the changed files (path and content). */
	public PairList<String, String> getChangedFiles() {
		return changedFiles;
	}

	/** Returns the paths of the deleted files. */
	public List<String> getDeletedFiles() {
		return deletedFiles;
	}
}
