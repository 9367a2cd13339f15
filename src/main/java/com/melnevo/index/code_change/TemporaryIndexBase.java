package com.melnevo.index.code_change;

import java.io.Serializable;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for indices for temporarily storing data across the analysis, which is cleared for a branch when it is
 * rolled back.
 */
public abstract class TemporaryIndexBase<T extends Serializable> extends SerializationBasedValueIndexBase<T>
		implements IRollbackableIndex, IProjectIndex {

	/** The string that separates the branch names from the parent branch names */
	protected static final String KEY_SEPARATOR = "-_##-##_-";

	/** Key for data related to a fully analyzed commit of this branch */
	private static final String ANALYZED_TIMESTAMP_KEY = "analysis-timestamp";

	/** Default constructor */
	protected TemporaryIndexBase(IStore store) {
		super(store);
	}

	/** Delete all contents of the given branch. */
	public void clear(String branch) throws StorageException {
		// Every key starts with branch name and separator, so this prefix removes all data of the
		// branch, timestamp included.
		store.removeByPrefix(StringUtils.stringToBytes(makeKey(branch, "")));
	}

	/** Returns the timestamp of the current commit or null, if it has yet to be set */
	public Long getCurrentTimestamp(CommitDescriptor commit) throws StorageException {
		return getCurrentTimestamp(commit.getBranchName());
	}

	/** Returns the timestamp of the branch of current commit or null, if it has yet to be set */
	protected Long getCurrentTimestamp(String currentBranch) throws StorageException {
		return (Long) getSerializable(currentBranch, ANALYZED_TIMESTAMP_KEY);
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		for (String branch : timestampByBranch.keySet()) {
			Long currentTimestamp = getCurrentTimestamp(branch);
			// Data is cleared only when the stored timestamp is newer than the rollback target;
			// branches without a stored timestamp are left alone.
			if (currentTimestamp != null && currentTimestamp > timestampByBranch.get(branch)) {
				clear(branch);
			}
		}
	}

	/**
	 * Stores the timestamp of the provided commit for the commit's branch in the temporary index.
	 */
	public void setCurrentCommit(CommitDescriptor commit) throws StorageException {
		setSerializable(commit.getBranchName(), ANALYZED_TIMESTAMP_KEY, commit.getTimestamp());
	}

	/** Makes the key for the timestamp storage construct */
	protected static String makeTimestampKey(String branchName) {
		return makeKey(branchName, ANALYZED_TIMESTAMP_KEY);
	}

	/** Makes the key for the given branch and data specific key */
	protected static String makeKey(String branchName, String dataSpecificKey) {
		// The separator keeps branch names apart from data keys; a branch name that is a prefix of
		// another is still distinct because the separator follows it.
		return branchName + KEY_SEPARATOR + dataSpecificKey;
	}

	/** Reads the serialized item stored under the given key of the branch or null, if there is none. */
	@SuppressWarnings("unchecked")
	protected <S extends Serializable> S getSerializable(String currentBranch, String key)
			throws StorageException {
		return (S) StorageUtils.deserialize(store.getWithString(makeKey(currentBranch, key)));
	}

	/** Stores the given item serialized under the given key of the branch. */
	protected void setSerializable(String currentBranch, String key, Serializable item)
			throws StorageException {
		store.putWithString(makeKey(currentBranch, key), StorageUtils.serialize(item));
	}
}
