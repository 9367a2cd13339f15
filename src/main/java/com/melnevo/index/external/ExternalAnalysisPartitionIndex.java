package com.melnevo.index.external;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index to store which partitions have been uploaded to a project. Maps
 * partition names and branches to the first timestamp the partition existed
 * at.
 */
@Index(name = ExternalAnalysisPartitionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class ExternalAnalysisPartitionIndex extends LongIndex implements IProjectIndex, IRollbackableIndex {

	/** Separator between branch and partition in keys. */
	private static final String KEY_SEPARATOR = "#!#";
	/** Key prefix marking a coverage upload */
	private static final String COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX = "coverage:";
	/** Key prefix marking all uploads */
	private static final String ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX = "all:";

	/** Index name. */
	public static final String INDEX_NAME = "external-analysis-partitions";

	/** Constructor. */
	public ExternalAnalysisPartitionIndex(IStore store) {
		super(store);
	}

	/** Returns the names of all partitions that have been uploaded */
	public List<String> getAllPartitions() throws StorageException {
		return getCoveragePartitions(ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX);
	}

	/** Returns the names of all partitions that have coverage data */
	public List<String> getCoveragePartitions() throws StorageException {
		return getCoveragePartitions(COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX);
	}

	/** Returns the partition names matching the key prefix */
	private List<String> getCoveragePartitions(String keyPrefix) throws StorageException {
		// A set is needed because one partition has a key per branch; two branches must yield the
		// partition name only once.
		Set<String> partitions = new HashSet<String>();
		List<String> keys = getKeysStartingWith(keyPrefix);
		for (String key : keys) {
			// Keys look like prefix + partition + "#!#" + branch, e.g. "all:tests#!#main" gives
			// "tests".
			partitions.add(StringUtils.stripPrefix(key, keyPrefix).split(KEY_SEPARATOR)[0]);
		}
		return CollectionUtils.sort(partitions);
	}

	/**
	 * Adds a partition to the index. If a partition with the same name has been
	 * added in the given branch before, this is a no-op.
	 */
	public void addPartition(String partition, CommitDescriptor commit, boolean hasCoverageData)
			throws StorageException {
		// Every partition is recorded under the "all:" prefix; the "coverage:" entry is an extra
		// record for partitions with coverage data.
		storePartition(ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX, partition, commit);
		if (hasCoverageData) {
			storePartition(COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX, partition, commit);
		}
	}

	/** Stores the entry for the given partition and commit */
	private void storePartition(String keyPrefix, String partition, CommitDescriptor commit) throws StorageException {
		setValueIfUnset(makeKey(keyPrefix, partition, commit.getBranchName()), commit.getTimestamp());
	}

	/** Sets the given value for the given key, if it does not exist yet. */
	private void setValueIfUnset(String key, long value) throws StorageException {
		Long earliestMergedCommitTimestamp = getValue(key);
		// Only the first timestamp per partition and branch is kept, so the entry records when the
		// partition first existed there.
		if (earliestMergedCommitTimestamp == null) {
			setValue(key, value);
		} else {
			// Later uploads must not predate the stored timestamp; an earlier one means the stored
			// value is no longer the first.
			CCSMAssert.isTrue(value >= earliestMergedCommitTimestamp,
					"Got a lower timestamp than already stored. Stored timestamp: " + earliestMergedCommitTimestamp
							+ " new value: " + value);
		}
	}

	/** Returns the key for the given partition and commit */
	private static String makeKey(String keyPrefix, String partition, String branch) {
		return keyPrefix + partition + KEY_SEPARATOR + branch;
	}

	/** Ensure that the given partition name is valid */
	public static void validatePartitionName(String partition) throws StorageException {
		if (partition.isEmpty()) {
			throw new StorageException("Partition name may not be empty.");
		}
		// The separator is banned because result keys join partition and path with it, and
		// splitting would break.
		if (partition.contains(ExternalAnalysisResultIndex.PARTITION_SEPARATOR)) {
			throw new StorageException(
					"Partition name may not contain '" + ExternalAnalysisResultIndex.PARTITION_SEPARATOR + "'.");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		List<String> keysToCheckForDeletion = new ArrayList<>();
		for (String key : getAllKeys()) {
			// Entries of both prefixes are handled; branch is the text after "#!#" once the prefix
			// is stripped.
			String branch = removePrefix(key).split(KEY_SEPARATOR)[1];
			Long rollbackTimestamp = timestampByBranch.get(branch);
			if (rollbackTimestamp != null) {
				keysToCheckForDeletion.add(key);
			}
		}

		// Values are read in one batch, in the same order as the keys collected above.
		List<Long> values = getValues(keysToCheckForDeletion);

		List<String> keysToDelete = new ArrayList<>();
		for (int i = 0; i < keysToCheckForDeletion.size(); i++) {
			Long timestamp = values.get(i);
			String branch = removePrefix(keysToCheckForDeletion.get(i)).split(KEY_SEPARATOR)[1];
			// Entries first created after the rollback timestamp are deleted; entries at or before
			// it stay.
			if (timestampByBranch.get(branch).longValue() < timestamp) {
				keysToDelete.add(keysToCheckForDeletion.get(i));
			}
		}

		removeValues(keysToDelete);
	}

	/**
	 * Removes the prefix from a key such that only partition and branch remain.
	 */
	private static String removePrefix(String key) {
		// Only one of the two prefixes is present on any key, so stripping both in turn leaves
		// partition and branch.
		String keyWithoutPrefix = StringUtils.stripPrefix(key, ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX);
		return StringUtils.stripPrefix(keyWithoutPrefix, COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX);
	}
}
