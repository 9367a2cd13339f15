package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index for the first commit on each branch containing code.
 */
@Index(name = FirstCodeCommitIndex.NAME, options = { EStorageOption.COMMIT_ISOLATED })
public class FirstCodeCommitIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** Name of this index. */
	public static final String NAME = "first-code-commit";

	/** Key prefix for code information. */
	private static final String CODE_KEY_PREFIX = "C";

	/** Constructor */
	public FirstCodeCommitIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the first commit timestamp on the given branch containing code.
	 * Empty for unknown branches.
	 */
	public OptionalLong getFirstCodeTimestamp(String branchName) throws StorageException {
		// A missing key yields an empty result, so a branch without a stored code commit reads as
		// empty rather than as zero.
		return ByteArrayUtils.byteArrayToOptionalLong(store.getWithString(CODE_KEY_PREFIX + branchName));
	}

	/** Returns a map from the branch to the first commit timestamp containing code on that branch. */
	public Map<String, Long> getBranchToFirstCodeCommitMapping() throws StorageException {
		Map<String, Long> branchToFirstCodeCommitMapping = new HashMap<>();
		// The scan callback may run concurrently, which is why the shared map is filled under its
		// own lock.
		store.scan(CODE_KEY_PREFIX, (key, value) -> {
			long timestamp = ByteArrayUtils.byteArrayToLong(value);
			// Keys carry the "C" prefix; stripping it restores the plain branch name used by the
			// other methods.
			String branchName = StringUtils.stripPrefix(StringUtils.bytesToString(key), CODE_KEY_PREFIX);
			synchronized (branchToFirstCodeCommitMapping) {
				branchToFirstCodeCommitMapping.put(branchName, timestamp);
			}
		});
		return branchToFirstCodeCommitMapping;
	}

	/**
	 * Insert a commit.
	 * 
	 * @return <code>true</code> if the commit was stored because no code commit was known for its
	 *         branch yet, <code>false</code> otherwise.
	 */
	public boolean insertCodeCommit(CommitDescriptor commit, ILogger logger) throws StorageException {
		OptionalLong currentTimestamp = getFirstCodeTimestamp(commit.getBranchName());

		// Only the first stored value for a branch is kept; later inserts never overwrite it, even
		// if they are older.
		if (currentTimestamp.isPresent()) {
			// An equal or older timestamp arriving later means commits came out of order; it is
			// logged but still ignored.
			if (currentTimestamp.getAsLong() >= commit.getTimestamp()) {
				logger.warn(
						"Expected first inserted value to be the smallest one! Tried to insert "
								+ commit.toServiceCallFormat() + ", but already had timestamp "
								+ currentTimestamp.getAsLong());
			}
			return false;
		}

		store.putWithString(CODE_KEY_PREFIX + commit.getBranchName(),
				ByteArrayUtils.longToByteArray(commit.getTimestamp()));

		return true;
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {

		// Copying the key set fixes one order, so the batch read below lines up with branchNames
		// index by index.
		List<String> branchNames = new ArrayList<>(timestampByBranch.keySet());

		List<OptionalLong> codeTimestampValues = CollectionUtils
				.map(store.getWithStrings(CollectionUtils.map(branchNames, name -> CODE_KEY_PREFIX + name)),
						ByteArrayUtils::byteArrayToOptionalLong);

		List<String> keysToDelete = new ArrayList<>();
		for (int i = 0; i < branchNames.size(); i++) {
			String branchName = branchNames.get(i);
			// Entries newer than the rollback timestamp are dropped, so the branch gets a fresh
			// first code commit on re-insert; an entry exactly at the timestamp stays.
			if (codeTimestampValues.get(i).isPresent()
					&& codeTimestampValues.get(i).getAsLong() > timestampByBranch.get(branchName)) {
				keysToDelete.add(CODE_KEY_PREFIX + branchName);
			}
		}
		// Skips the store call when nothing is newer than its rollback point.
		if (!keysToDelete.isEmpty()) {
			store.removeWithStrings(keysToDelete);
		}
	}

}
