package com.melnevo.service.upload.base;

import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.List;

import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for external upload services that accept a commit (by either
 * explicitly specifying the commit through the {@code t} query parameter or
 * through an optional revision parameter) and upload a set of resources.
 */
public abstract class ExternalUploadServiceBase extends SolmeRioServiceBase {

	/** Query parameter for the revision on which the data was collected. */
	public static final String REVISION_PARAMETER_NAME = "revision";

	/**
	 * The optional repository parameter, required if the repository contains
	 * multiple times the commit referenced by the revision parameter.
	 */
	public static final String REPOSITORY_PARAMETER_NAME = "repository";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Permissions are checked before any subclass logic runs, so processSafe never executes
		// for a client lacking external-upload authority.
		checkPermissions(query);
		return processSafe(query);
	}

	/**
	 * Checks whether the current client has the required authority to use the
	 * upload service.
	 * 
	 * @throws UnauthorizedException
	 *             if the user does not have the required authority
	 */
	protected void checkPermissions(HttpQuery query) throws UnauthorizedException, StorageException {
		getPermissions().checkExternalUpload();
	}

	/** Template method called after permissions have been checked. */
	protected abstract HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException;

	/**
	 * Extracts the commit on which the uploaded resources represent the current
	 * state from the query.
	 * 
	 * @return the upload commit descriptor
	 */
	protected CommitDescriptor getUploadCommit(HttpQuery query) throws ServiceException, StorageException {
		String revision = query.getStringParameter(REVISION_PARAMETER_NAME);
		String repository = query.getStringParameter(REPOSITORY_PARAMETER_NAME);

		CommitDescriptor uploadCommit = null;
		if (revision != null) {
			uploadCommit = getCommitDescriptorForRevision(revision, repository);
		}

		// Falls back to the "t" parameter when no revision is given; an unknown revision never
		// reaches here, since the lookup throws instead of returning null.
		if (uploadCommit == null) {
			String commitString = query.getStringParameter("t");
			// A missing branch in "t" resolves to the default branch, and a missing timestamp to
			// the current time.
			uploadCommit = parseCommitWithFallbackTimestamp(commitString, System.currentTimeMillis());

			// An unknown branch only produces a warning, so uploads to a branch that does not
			// exist yet are still accepted.
			checkBranchExists(uploadCommit.getBranchName());
		}
		return uploadCommit;
	}

	/**
	 * If the given branch does not exist, log a warning about this.
	 */
	private void checkBranchExists(String branchName) throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(
				ProjectRepositoryChangeIndex.class, null);
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();
		// The default branch counts as existing even if it is absent from the branch name list.
		if (!branchName.equals(repositoryStatus.getDefaultBranchName())
				&& !repositoryStatus.getBranchNames().contains(branchName)) {
			getLogger().warn("Branch " + branchName + " does not exist in Melnevo.");
		}
	}

	/**
	 * Retreive actual Melnevo commit descriptor for a given revision
	 * 
	 * @param revision
	 *            the revision to look up
	 * @param repository
	 *            optional repository to disambiguate revisions
	 * @return the commit descriptor for the given revision.
	 * @throws BadRequestException
	 *             if commit could not be found or not be unambiguously
	 *             identified.
	 */
	private CommitDescriptor getCommitDescriptorForRevision(String revision, String repository)
			throws BadRequestException, StorageException {
		// Each pair holds a commit and the repository it belongs to; the same revision string can
		// match commits in several repositories.
		PairList<CommitDescriptor, String> possibleRevisions = openProjectIndex(RepositoryRevisionIndex.class, null)
				.getCommits(revision);
		int numberOfPossibleCommits = possibleRevisions.size();
		if (numberOfPossibleCommits == 0) {
			throw new BadRequestException("Revision not found: " + revision);
		}
		// With more than one match, a repository name is required, because picking any single
		// match could attach the upload to the wrong repository.
		if (numberOfPossibleCommits > 1 && repository == null) {
			throw new BadRequestException("Commits present in multiple repositories but no repository specified for "
					+ "revision '" + revision + "': " + possibleRevisions);
		}
		// A single match is returned even when a repository was given and differs from that
		// match's repository.
		if (numberOfPossibleCommits == 1) {
			return possibleRevisions.extractFirstList().get(0);
		}
		// Reached only with two or more matches and a non-null repository; the first pair whose
		// repository equals the given name wins.
		for (Pair<CommitDescriptor, String> possibleRevision : possibleRevisions) {
			if (possibleRevision.getSecond().equals(repository)) {
				return possibleRevision.getFirst();
			}
		}
		throw new BadRequestException("Revision " + revision + " not found for repository " + repository);
	}

	/**
	 * Collects all keys from the given store, for which to commit exists, that
	 * has a later timestamp on the same branch as the given commit descriptor.
	 * The keys are returned in the order defined by
	 * {@link BranchedStoreUtils#getCommitKeysForBranch(IStore, String)}
	 */
	protected static List<byte[]> collectCommitKeysNewerThanCommit(IStore store, CommitDescriptor commit)
			throws StorageException {
		List<byte[]> commitKeysForBranch = BranchedStoreUtils.getCommitKeysForBranch(store, commit.getBranchName());

		// Only keys strictly later than the commit are kept, so a key with exactly the commit's
		// timestamp is excluded; the result keeps the branch key order.
		return CollectionUtils.filter(commitKeysForBranch,
				key -> BranchedStoreUtils.parseCommitKey(key).getSecond() > commit.getTimestamp());
	}

	/**
	 * Updates a pair of lists containing commits of parsed partitions and the
	 * corresponding upload entries to not contain the entry for the given
	 * artificial upload commit, if that is the first entry.
	 * <p>
	 * Note that the lists are updated in-place!
	 */
	protected static <T> void updateRollbackedEntriesForReplay(CommitDescriptor artificialUploadCommit,
			List<byte[]> rollbackedCommitKeys, List<T> rollbackedValues) {
		// An empty key list is left unchanged, which also avoids reading index 0.
		if (rollbackedCommitKeys.isEmpty()) {
			return;
		}

		// Only the first entry is compared; a matching key further down the list is kept.
		Pair<String, Long> parsedFirstCommit = BranchedStoreUtils.parseCommitKey(rollbackedCommitKeys.get(0));
		if (new CommitDescriptor(parsedFirstCommit.getFirst(), parsedFirstCommit.getSecond())
				.equals(artificialUploadCommit)) {
			// Both lists must be index-aligned, because the same position is removed from each to
			// keep keys and values paired.
			rollbackedCommitKeys.remove(0);
			rollbackedValues.remove(0);
		}
	}

	/**
	 * Returns the commit to which the upload should be adjusted, based on the
	 * data in the external result raw store.
	 */
	protected CommitDescriptor getCorrectedCommit(CommitDescriptor proposedCommit) throws StorageException {
		// The proposed commit may be moved to a different commit depending on what the external
		// result raw store already holds.
		return ExternalUploadUtils.getAdjustedCommit(proposedCommit, openExternalResultRawStore());
	}

	/**
	 * Opens a raw store where the incoming results are merged.
	 */
	protected abstract IStore openExternalResultRawStore() throws StorageException;

}
