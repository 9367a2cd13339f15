package com.melnevo.index.repository.git.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Optional;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Project index storing metadata about existing merge requests/pull requests.
 * <p>
 * We simply store the head commit hash and the merge request id as key/value
 * pairs in both directions.
 * <p>
 * <code>Map<CommitHash, MergeRequestInfo></code>
 * <code>Map<MergeRequestId, HeadCommitHash></code>
 */
@Index(name = MergeRequestIndex.NAME, options = EStorageOption.NO_ROLLBACK)
public class MergeRequestIndex extends IndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String NAME = "merge-requests";

	/** The prefix for the commit hash to merge request id mapping. */
	private static final String COMMIT_TO_MERGEREQUEST_PREFIX = "c2m:";

	/** The prefix for the merge request id to commit hash mapping. */
	private static final String MERGEREQUEST_TO_COMMIT_PREFIX = "m2c:";

	/** Constructor. */
	public MergeRequestIndex(IStore store) {
		super(store);
	}

	/** Returns the merge request info for the given head commit. */
	public Optional<MergeRequestInfo> getMergeRequestInfo(String headCommit) throws StorageException {
		// Keys are prefixed strings, for example "c2m:abc123" maps to the serialized info and
		// "m2c:42" maps to the head commit.
		byte[] value = store.getWithString(COMMIT_TO_MERGEREQUEST_PREFIX + headCommit);
		// Empty when no merge request has this head commit.
		return Optional.ofNullable(StorageUtils.deserialize(value));
	}

	/** Returns the head commit for the given merge request. */
	public Optional<String> getHeadCommitForMergeRequest(long mergeRequestId) throws StorageException {
		byte[] value = store.getWithString(MERGEREQUEST_TO_COMMIT_PREFIX + mergeRequestId);
		return Optional.ofNullable(StringUtils.bytesToString(value));
	}

	/**
	 * Reassociates the given merge request with the given head commit, overwriting
	 * any previous existing association.
	 */
	public void reassociateMergeRequest(long mergeRequestId, String headCommit, String targetBranch)
			throws StorageException {

		// The old reverse entry is removed first so that a stale head commit no longer resolves to
		// this merge request.
		byte[] existingCommit = store.getWithString(MERGEREQUEST_TO_COMMIT_PREFIX + mergeRequestId);
		if (existingCommit != null) {
			// This removal happens apart from the batch put below, so the two steps are not
			// applied together.
			store.removeWithString(COMMIT_TO_MERGEREQUEST_PREFIX + StringUtils.bytesToString(existingCommit));
		}

		PairList<String, byte[]> keysValues = new PairList<>();
		keysValues.add(MERGEREQUEST_TO_COMMIT_PREFIX + mergeRequestId, StringUtils.stringToBytes(headCommit));
		keysValues.add(COMMIT_TO_MERGEREQUEST_PREFIX + headCommit,
				StorageUtils.serialize(new MergeRequestInfo(mergeRequestId, targetBranch)));

		// Both directions are written in one batch, overwriting any entries under the same keys.
		store.putWithStrings(keysValues);
	}

	/** Removes the given merge request from the index. */
	public void removeMergeRequest(long mergeRequestId) throws StorageException {
		// Nothing is removed if no head commit is recorded; the reverse key can only be found
		// through the forward entry.
		byte[] existingCommit = store.getWithString(MERGEREQUEST_TO_COMMIT_PREFIX + mergeRequestId);
		if (existingCommit != null) {
			store.removeWithStrings(
					Arrays.asList(MERGEREQUEST_TO_COMMIT_PREFIX + mergeRequestId,
							COMMIT_TO_MERGEREQUEST_PREFIX + StringUtils.bytesToString(existingCommit)));
		}
	}

	/** Stores info about a pull/merge request. */
	public static class MergeRequestInfo implements Serializable {

		/** Serializable ID */
		private static final long serialVersionUID = 1L;

		/** The merge requests id. */
		private final long id;

		/** The merge requests target branch. */
		private final String targetBranch;

		/**
		 * Creates an info with the given merge request identifier.
		 */
		public MergeRequestInfo(long id, String targetBranch) {
			this.id = id;
			this.targetBranch = targetBranch;
		}

		/** Getter for merge request id */
		public long getId() {
			return id;
		}

		/** Getter for target branch */
		public String getTargetBranch() {
			return targetBranch;
		}
	}

}
