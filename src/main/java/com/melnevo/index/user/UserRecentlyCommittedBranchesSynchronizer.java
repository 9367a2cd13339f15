/*
 * Turns each batch of changed repository log keys into commits, looks up each commit's log entry
 * and records its author as having worked on the commit's branch at the entry's timestamp. The log
 * index is only read; the branches index is the only one written.
 */
package com.melnevo.index.user;

import java.util.List;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;

/** Updates {@link UserRecentlyInteractedBranchesIndex} whenever the {@link RepositoryLogIndex} updates */
public class UserRecentlyCommittedBranchesSynchronizer extends AnalysisStepBase {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private UserRecentlyInteractedBranchesIndex userRecentlyInteractedBranchesIndex;

	/**
	 * Keys changed in the repository log index; execute derives the commits to process from them.
	 */
	@DeltaSource(RepositoryLogIndex.class)
	private KeyDelta delta;

	@Override
	public void execute() throws Exception {
		List<CommitDescriptor> commits = CommitAssociationIndexBase.deltaToCommits(delta);
		if(commits.isEmpty()){
			return;
		}
		for (CommitDescriptor commit : commits) {
			RepositoryLogEntryAggregate entry = repositoryLogIndex.getEntry(commit);
			// A commit with no log entry is skipped instead of failing the whole batch.
			if (entry == null) {
				continue;
			}
			String author = entry.getAuthor();
			// Commits attributed to this import author are not recorded as a user's branch
			// interaction.
			if ("Melnevo import".equals(author)) {
				continue;
			}
			// The author string is the key, and each user keeps at most 15 branches. An older
			// commit never replaces a newer stored time: a branch stored at 200 ignores a commit
			// at 100.
			userRecentlyInteractedBranchesIndex.registerInteractedBranch(author, commit.getBranchName(), entry.getTimestamp());
		}
	}

}
