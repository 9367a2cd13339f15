package com.melnevo.index.testimpact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An {@link IProjectIndex} for testwise coverage stored per commit and partition.
 * <p>
 * Partition keys start with the string representation of the commit, which encompasses branch and timestamp.
 */
@Index(name = TemporaryTestwiseCoverageIndex.INDEX_NAME)
public class TemporaryTestwiseCoverageIndex
		extends PartitionedIndexBase<MultiFileRangeCoverageInfo>
		implements IProjectIndex, IRollbackableIndex {

	/**
	 * The unique index name.
	 */
	public static final String INDEX_NAME = "temp-testwise-coverage";

	/**
	 * Creates a new index instance using the given store for persistence.
	 */
	public TemporaryTestwiseCoverageIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the given coverage infos mapped to the uniform path they belong to for the given commit and partition.
	 */
	public void setCoverageInfos(CommitDescriptor commitDescriptor, String partition,
								 PairList<String, MultiFileRangeCoverageInfo> uniformPathsAndCoverageInfos) throws StorageException {
		// The commit string comes first in the key, so performRollback can remove every partition
		// of a commit with a single prefix delete.
		setValues(makeKey(commitDescriptor.toString(), partition), uniformPathsAndCoverageInfos);
	}

	/**
	 * Returns the coverage infos stored under the given raw keys. The partition list key and missing values are
	 * skipped.
	 */
	public Map<PartitionAndTest, MultiFileRangeCoverageInfo> getCoverageInfos(List<String> keys) throws StorageException {
		Map<PartitionAndTest, MultiFileRangeCoverageInfo> infos = new HashMap<>();
		// The returned byte arrays line up by index with keys. The partition list marker key is
		// stored alongside the real keys, so it has to be skipped before deserializing.
		List<byte[]> serializedData = store.getWithStrings(keys);
		for (int i = 0; i < keys.size(); i++) {
			String rawKey = keys.get(i);
			if(rawKey.equals("#-#partition-list#-#")) {
				continue;
			}
			MultiFileRangeCoverageInfo info = StorageUtils.deserialize(serializedData.get(i));

			// Keys whose value is missing deserialize to null and are left out of the result.
			if(info != null) {
				infos.put(convertKeyToPartitionAndTest(rawKey), info);
			}
		}
		return infos;
	}

	/**
	 * Removes the given, <b>raw</b> keys.
	 */
	public void removeRawKeys(List<String> keys) throws StorageException {
		store.removeWithStrings(keys);
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// Only branches named in timestampByBranch are rolled back. Commits on those branches
		// later than the given timestamp are removed, while a commit at exactly that timestamp is
		// kept.
		List<CommitDescriptor> commitsToRemove = getPartitions().stream().map(
						TemporaryTestwiseCoverageIndex::convertPartitionToCommit)
				.filter(commit -> timestampByBranch.containsKey(commit.getBranchName()))
				.filter(commit -> commit.getTimestamp() > timestampByBranch.get(commit.getBranchName()))
				.collect(Collectors.toList());
		for (CommitDescriptor commitDescriptor : commitsToRemove) {
			store.removeByPrefix(StringUtils.stringToBytes(commitDescriptor.toString()));
		}
	}

	private static CommitDescriptor convertPartitionToCommit(String key) {
		// The limit of 2 keeps everything after the first separator together, so only the commit
		// part is parsed.
		String[] parts = KEY_SEPARATOR_PATTERN.split(key, 2);
		CCSMAssert.isTrue(parts.length == 2, "Invalid key given " + key);
		return CommitDescriptor.fromStringRepresentation(parts[0]);
	}

	/**
	 * Converts a key of this index to a {@link PartitionAndTest}.
	 */
	protected static PartitionAndTest convertKeyToPartitionAndTest(String key) {
		// Key layout is commit, partition, test. The limit of 3 keeps any separators inside the
		// test name as part of the test.
		String[] parts = KEY_SEPARATOR_PATTERN.split(key, 3);
		CCSMAssert.isTrue(parts.length == 3, "Invalid key given " + key);
		return new PartitionAndTest(parts[1], parts[2]);
	}

}
