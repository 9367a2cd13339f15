package com.melnevo.index.utils;

import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Utility functions related to external findings and metrics upload.
 */
public class ExternalUploadUtils {

	/**
	 * Offset after the last code commit into the future at which external
	 * uploads should be stored.
	 */
	public static final int UPLOAD_TO_CODE_COMMIT_OFFSET = 20;

	/**
	 * Gets the commit to which external uploads should be uploaded. This is a
	 * commit a little in the future of uploadCommit (or of the current time for
	 * head commits) whose timestamp is not yet used on the branch.
	 */
	public static CommitDescriptor getAdjustedCommit(CommitDescriptor uploadCommit, IStore uploadStore)
			throws StorageException {
		// Non-head commits keep their own timestamp as the base; head commits switch to the
		// current wall-clock time below.
		long adjustedTimestamp = uploadCommit.getTimestamp();

		if (uploadCommit.isHeadCommit()) {
			// head commits use the current time
			adjustedTimestamp = DateUtils.getNow().getTime();
		}

		// Only timestamps of commits already stored on this branch are collected, so collisions
		// are avoided per branch only.
		Set<Long> commitKeys = BranchedStoreUtils.getCommitKeysForBranch(uploadStore, uploadCommit.getBranchName())
				.stream().map(BranchedStoreUtils::parseCommitKey).map(ImmutablePair::getSecond)
				.collect(Collectors.toSet());

		// The timestamp is shifted past the base and then bumped by one until free, e.g. base 1000
		// with 1020 and 1021 taken gives 1022.
		adjustedTimestamp += UPLOAD_TO_CODE_COMMIT_OFFSET;
		while (commitKeys.contains(adjustedTimestamp)) {
			adjustedTimestamp++;
		}
		return new CommitDescriptor(uploadCommit.getBranchName(), adjustedTimestamp);
	}

	/** Returns if the given repository identifier is a code repository. */
	public static boolean isCodeRepository(String repositoryIdentifier) {
		// Comparison is exact and case-sensitive; any other identifier, including an empty one,
		// counts as a code repository.
		return !repositoryIdentifier.equals("external analysis")
				&& !repositoryIdentifier.equals("architecture upload")
				&& !repositoryIdentifier.equals("Finding blacklist uploads");
	}
}
