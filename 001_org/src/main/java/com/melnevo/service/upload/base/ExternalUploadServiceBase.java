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
 * Base API for all external upload services.
 */
public abstract class ExternalUploadServiceBase extends SolmeRioServiceBase {

	/**
	 * The name of the optional HTTP parameter for passing optional revisions/hashes/tag
	 * names/etc. in order to attribute the commit to the correct branch.
	 */
	public static final String REVISION_PARAMETER_NAME = "revision";

	/**
	 * The name of the optional HTTP parameter for passing the repository corresponding
	 * to a revision.
	 */
	public static final String REPOSITORY_PARAMETER_NAME = "repository";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Permissions are always checked before processSafe, which subclasses rely on by not
		// checking again.
		checkPermissions(query);
		return processSafe(query);
	}

	/** Method for checking permissions. Throws an {@link UnauthorizedException}. */
	protected void checkPermissions(HttpQuery query) throws UnauthorizedException, StorageException {
		getPermissions().checkExternalUpload();
	}

	/** Method for processing that all permissions have already been checked before. */
	protected abstract HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException;

	/**
	 * Resolves the commit from the {@link HttpQuery}. First tries to resolve it
	 * according to the "{@value #REVISION_PARAMETER_NAME}" and "
	 * {@value #REPOSITORY_PARAMETER_NAME}" params. If those params are not set, the
	 * commit is parsed from "t".
	 */
	protected CommitDescriptor getUploadCommit(HttpQuery query) throws ServiceException, StorageException {

		String revision = query.getStringParameter(REVISION_PARAMETER_NAME);
		String repository = query.getStringParameter(REPOSITORY_PARAMETER_NAME);

		CommitDescriptor uploadCommit = null;
		// Revision takes precedence over "t"; the repository parameter alone has no effect.
		if (revision != null) {
			uploadCommit = getCommitDescriptorForRevision(revision, repository);
		}

		// Falls back to "t" only when no revision was given, since a given but unresolvable
		// revision throws instead of returning null.
		if (uploadCommit == null) {
			String commitString = query.getStringParameter("t");
			// A missing "t" yields a commit at the current time.
			uploadCommit = parseCommitWithFallbackTimestamp(commitString, System.currentTimeMillis());
			// Only warns: uploads to a branch unknown to the project are still accepted.
			checkBranchExists(uploadCommit.getBranchName());
		}
		return uploadCommit;
	}

	/** Prints a warning to the log if the committed branch does not exist. */
	private void checkBranchExists(String branchName) throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(ProjectRepositoryChangeIndex.class,
				null);
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();
		// The default branch is checked separately, so it counts as existing even when absent from
		// the branch names list.
		if (!(branchName.equals(repositoryStatus.getDefaultBranchName())
				|| repositoryStatus.getBranchNames().contains(branchName))) {
			getLogger().warn("Branch " + branchName + " does not exist in Melnevo.");
		}
	}

	/**
	 * Uses the {@link RepositoryRevisionIndex} to find a commit for the given revision.
	 * <p>
	 * May fail if multiple repositories are connected and the given revision, without
	 * repository specification, is present in multiple versions. In this case no unique
	 * commit can be resolved for the data point.
	 */
	private CommitDescriptor getCommitDescriptorForRevision(String revision, String repository)
			throws BadRequestException, StorageException {

		PairList<CommitDescriptor, String> possibleRevisions = openProjectIndex(RepositoryRevisionIndex.class, null)
				.getCommits(revision);
		int numberOfPossibleCommits = possibleRevisions.size();
		if (numberOfPossibleCommits == 0) {
			throw new BadRequestException("Revision not found: " + revision);
		}
		// With several matches the repository is needed to choose one; with a single match any
		// given repository is ignored.
		if (numberOfPossibleCommits > 1 && repository == null) {
			throw new BadRequestException(
					"Commits present in multiple repositories but no repository specified for revision '"
							+ revision + "': " + possibleRevisions);
		}
		if (numberOfPossibleCommits == 1) {
			// A single match is returned without comparing its repository with the given one.
			return possibleRevisions.extractFirstList().get(0);
		}

		// if we reach this line, we have multiple possible commits and a repository
		// specified
		for (Pair<CommitDescriptor, String> possibleRevision : possibleRevisions) {
			// Exact, case-sensitive match on the repository name; the first matching pair wins.
			if (possibleRevision.getSecond().equals(repository)) {
				return possibleRevision.getFirst();
			}
		}

		throw new BadRequestException("Revision " + revision + " not found for repository " + repository);
	}

	/**
	 * Collect commit keys newer than the given upload commit
	 */
	protected static List<byte[]> collectCommitKeysNewerThanCommit(IStore store, CommitDescriptor commit)
			throws StorageException {
		// Strictly newer: a key with the upload commit's timestamp is excluded, e.g. upload at
		// 1000 keeps keys at 1001 but not 1000.
		return CollectionUtils.filter(BranchedStoreUtils.getCommitKeysForBranch(store, commit.getBranchName()),
				key -> BranchedStoreUtils.parseCommitKey(key).getSecond() > commit.getTimestamp());
	}

	/**
	 * This method corrects the {@code rollbackedCommitKeys} and {@code rollbackedValues}
	 * to contain all commits for which a replay has to be done, not including the upload
	 * commit itself.
	 */
	protected static <T> void updateRollbackedEntriesForReplay(CommitDescriptor uploadCommit,
			List<byte[]> rollbackedCommitKeys, List<T> rollbackedValues) {
		// Both lists are parallel, index by index, so the same position is removed from each to
		// keep them aligned.
		if (firstCommitKeyIsUploadCommit(uploadCommit, rollbackedCommitKeys)) {
			rollbackedCommitKeys.remove(0);
			rollbackedValues.remove(0);
		}
	}

	/**
	 * Returns true if the first {@link CommitDescriptor} in the {@code commitKeys} list
	 * equals the given commit.
	 */
	protected static boolean firstCommitKeyIsUploadCommit(CommitDescriptor uploadCommit, List<byte[]> commitKeys) {
		// An empty key list never matches, which also makes the removal above safe.
		if (commitKeys.isEmpty()) {
			return false;
		}
		Pair<String, Long> parsedFirstCommit = BranchedStoreUtils.parseCommitKey(commitKeys.get(0));
		// Branch and timestamp must both match.
		return new CommitDescriptor(parsedFirstCommit.getFirst(), parsedFirstCommit.getSecond())
				.equals(uploadCommit);
	}

	/**
	 * @see ExternalUploadUtils#getAdjustedCommit(CommitDescriptor, IStore)
	 */
	protected CommitDescriptor getCorrectedCommit(CommitDescriptor proposedCommit) throws StorageException {
		return ExternalUploadUtils.getAdjustedCommit(proposedCommit, openExternalResultRawStore());
	}

	/**
	 * Opens the {@link IStore} used to store the external upload results.
	 */
	protected abstract IStore openExternalResultRawStore() throws StorageException;

}
