package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * An {@link IProjectIndex} for storing {@link TestDetails} per partition.
 * Test details that did not change compared to the stored ones are not rewritten.
 */
@Index(name = TestDetailsIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class TestDetailsIndex extends PartitionedIndexBase<TestDetails> implements IProjectIndex {

	/**
	 * The unique index name.
	 */
	public static final String INDEX_NAME = "test-details";

	/**
	 * Creates a new index instance using the given store for persistence.
	 */
	public TestDetailsIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns all test details for the given partition.
	 */
	public List<TestDetails> getAllTestDetails(String partition) throws StorageException {
		return getAllTestDetails(Collections.singleton(partition));
	}

	/**
	 * Returns all test details for the given partitions.
	 */
	List<TestDetails> getAllTestDetails(Set<String> partitions) throws StorageException {
        ArrayList<byte[]> keys = getAllKeysInPartitions(partitions);
        return StorageUtils.deserializeValues(store.get(keys));
    }

	private ArrayList<byte[]> getAllKeysInPartitions(Set<String> partitions) throws StorageException {
		ArrayList<byte[]> keys = new ArrayList<>();

		for (String partition : partitions) {
			// Scanning with an empty suffix collects every key that starts with the partition's
			// prefix.
			store.scan(makeKey(partition, ""), new KeyCollectingCallback(keys));
		}

		return keys;
	}


	/**
	 * Returns test details for the given uniform paths in the given partition.
	 */
	public List<TestDetails> getTestDetails(String partition, List<UniformPath> uniformPaths)
			throws StorageException {
		return getValuesForUniformPaths(partition, uniformPaths);
	}

	/**
	 * Returns test details for the given uniform paths, merged over the given partitions.
	 * Returns null for paths that are in none of the partitions.
	 */
	public List<TestDetails> getTestDetails(Set<String> partitions, List<UniformPath> uniformPaths)
			throws StorageException {
		Map<String, Map<String, TestDetails>> partitionsToPathToTestDetails =
				getValuesForUniformPaths(new ArrayList<>(partitions), uniformPaths);

		Map<String, TestDetails> mergedTestDetails = new HashMap<>();
		for (Map<String, TestDetails> testDetailsMap : partitionsToPathToTestDetails.values()) {
			// Null values are dropped first, so a partition that lacks a path does not overwrite a
			// value found in another partition. Where several partitions hold a value for a path,
			// the last one iterated wins, and HashMap order does not define which that is.
			testDetailsMap.entrySet().removeIf(entry -> entry.getValue() == null);
			mergedTestDetails.putAll(testDetailsMap);
		}
		return CollectionUtils.map(uniformPaths,
				uniformPath -> mergedTestDetails.get(uniformPath.toString())
		);
	}

	/**
	 * Stores the given TestDetails mapped to the uniform path they belong to for the given partition.
	 * Only values that differ from the previously stored ones are written.
	 */
	public void setTestDetails(String partition, CommitDescriptor lastChangedCommit,
							   PairList<String, TestDetails> uniformPathsAndTestDetails) throws StorageException {
		addPartition(partition);
		PairList<String, TestDetails> uniformPathsAndTestDetailsToUpdate = new PairList<>();

		List<TestDetails> previousValues =
				getValues(partition, uniformPathsAndTestDetails.extractFirstList());

		for (int i = 0; i < uniformPathsAndTestDetails.size(); i++) {
			String uniformPath = uniformPathsAndTestDetails.getFirst(i);
			TestDetails testDetails = uniformPathsAndTestDetails.getSecond(i);
			TestDetails predecessor = previousValues.get(i);

			// The timestamp is set before the comparison, so it takes part in equals. Whether an
			// unchanged detail with a new timestamp gets rewritten therefore depends on how equals
			// treats this field.
			testDetails.setLastChangedTimestamp(lastChangedCommit.getTimestamp());

			// previousValues lines up by index with the input paths. A null predecessor for a new
			// path never equals the detail, so new paths are always written.
			if (!testDetails.equals(predecessor)) {
				uniformPathsAndTestDetailsToUpdate.add(uniformPath, testDetails);
			}
		}

		setValues(partition, uniformPathsAndTestDetailsToUpdate);
	}

	/**
	 * Removes all test details for the given paths in the given partition.
	 */
	public void removeTests(String partition, List<String> deletedTests) throws StorageException {
		removeValues(partition, deletedTests);
	}

	/**
	 * Returns all uniform paths and test details stored in the given partition.
	 */
	PairList<String, TestDetails> getPathsAndTestDetailValues(String partition) throws StorageException {
		PairList<byte[], byte[]> allInPartition = store.getEntriesStartingWith(makePartitionKeyPrefix(partition));
		PairList<String, TestDetails> result = new PairList<>();
		for (Pair<byte[], byte[]> pair : allInPartition) {
			// The stored key is split into partition and path, and only the uniform path is kept.
			String uniformPath = splitKey(StringUtils.bytesToString(pair.getFirst())).getSecond();
			TestDetails testDetail = StorageUtils.deserialize(pair.getSecond());
			result.add(uniformPath, testDetail);
		}
		return result;
	}

}
