package com.melnevo.index.repository.git.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index for storing the HEAD commit hash of incoming merge requests.
 */
@Index(name = MergeRequestIndex.NAME, options = EStorageOption.NO_ROLLBACK)
public class MergeRequestIndex extends IndexBase implements IProjectIndex {

	private static final String SEPARATOR = "#";

	/** The name of this index. */
	public static final String NAME = "merge-requests";

	/**
	 * The two prefixes split one store into a forward and a reverse mapping, so a commit hash key
	 * can never collide with a merge request key.
	 */
	private static final String COMMIT_TO_MERGEREQUEST_PREFIX = "c2m:";
	private static final String MERGEREQUEST_TO_COMMIT_PREFIX = "m2c:";

	/** Constructor. */
	public MergeRequestIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the {@link MergeRequestInfo} for the given commit hash. The returned
	 * info exists if the given commit hash is the HEAD commit of an incoming merge
	 * request.
	 */
	public Optional<MergeRequestInfo> getMergeRequestInfo(String headCommit) throws StorageException {
		byte[] value = store.getWithString(createCommitHashKey(headCommit));
		return Optional.ofNullable(StorageUtils.deserialize(value));
	}

	/**
	 * Returns the most recent head commit of the merge request denoted by
	 * repository name and merge request id.
	 */
	public Optional<String> getHeadCommitForMergeRequest(String repositoryName, long mergeRequestId)
			throws StorageException {
		repositoryName = sanitizeRepositoryName(repositoryName);

		byte[] value = store.getWithString(createMergeRequestKey(repositoryName, mergeRequestId));
		// No stored entry means an empty Optional.
		return Optional.ofNullable(StringUtils.bytesToString(value));
	}

	/**
	 * Adds or updates the merge request association for the given repository, merge
	 * request number and merge request commit. The old value is deleted for the
	 * given repository and can therefore be associated with another commit hash
	 * afterwards.
	 */
	public void reassociateMergeRequest(String repositoryName, long mergeRequestId, String headCommit,
			String targetBranch)
			throws StorageException {
		repositoryName = sanitizeRepositoryName(repositoryName);

		// The name is already sanitized here and gets sanitized again inside the call; this is
		// harmless because sanitizing is idempotent.
		Optional<String> existingCommit = getHeadCommitForMergeRequest(repositoryName, mergeRequestId);
		if (existingCommit.isPresent()) {
			// The stale reverse entry is dropped so the old head commit is no longer recognized as
			// the head of this merge request.
			store.removeWithString(createCommitHashKey(existingCommit.get()));
		}

		PairList<String, byte[]> keysValues = new PairList<>();
		keysValues.add(createMergeRequestKey(repositoryName, mergeRequestId), StringUtils.stringToBytes(headCommit));
		keysValues.add(createCommitHashKey(headCommit),
				StorageUtils.serialize(new MergeRequestInfo(repositoryName, mergeRequestId, targetBranch)));
		// Both directions are written in a single put so the forward and reverse mappings are
		// stored together.
		store.putWithStrings(keysValues);
	}

	/** Removes the merge requests associated with the given repository and id. */
	public void removeMergeRequest(String repositoryName, long mergeRequestId) throws StorageException {
		repositoryName = sanitizeRepositoryName(repositoryName);

		// Nothing is removed when no head commit is stored, so removing an unknown merge request
		// is a no-op.
		Optional<String> existingCommit = getHeadCommitForMergeRequest(repositoryName, mergeRequestId);
		if (existingCommit.isPresent()) {
			store.removeWithStrings(Arrays.asList(createMergeRequestKey(repositoryName, mergeRequestId),
					createCommitHashKey(existingCommit.get())));
		}
	}

	/**
	 * @return The repository name in a format that is suitable for storing in the
	 *         store: lower-cased and without the '/repos/' URL segment.
	 */
	public static String sanitizeRepositoryName(String repositoryName) {
		// Lower-casing makes lookups case-insensitive. Example: "Org/Repos/Repo" becomes
		// "org/repo". A null name throws a NullPointerException.
		return repositoryName.toLowerCase().replace("/repos/", "/");
	}

	private static String createMergeRequestKey(String repositoryName, long mergeRequestId) {
		// Example: repository "org/repo", id 42 gives "m2c:org/repo#42".
		return MERGEREQUEST_TO_COMMIT_PREFIX + repositoryName + SEPARATOR + mergeRequestId;
	}

	private static String createCommitHashKey(String commitHash) {
		return COMMIT_TO_MERGEREQUEST_PREFIX + commitHash;
	}

	/** {@link Serializable} class encapsulating the merge request data. */
	public static class MergeRequestInfo implements Serializable {
		/**
		 * Instances are serialized into the store; changing the fields needs care to stay
		 * compatible with data already written.
		 */
		private static final long serialVersionUID = 1L;
		private final String repositoryName;
		private final long id;
		private final String targetBranch;

		/** Constructor. */
		public MergeRequestInfo(String repositoryName, long id, String targetBranch) {
			this.repositoryName = repositoryName;
			this.id = id;
			this.targetBranch = targetBranch;
		}

		/** Returns the name of the repository. */
		public String getRepositoryName() {
			return repositoryName;
		}

		/** Returns the merge request id. */
		public long getId() {
			return id;
		}

		/** Returns the target branch name. */
		public String getTargetBranch() {
			return targetBranch;
		}
	}
}
