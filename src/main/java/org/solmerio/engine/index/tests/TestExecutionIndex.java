package org.solmerio.engine.index.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Wraps store to read/write tests.
 * <p>
 * For each store, the test works like a partitioned index. Each value that is
 * stored is a {@link TestExecutionWithPartition}.
 */
@Index(name = TestExecutionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TestExecutionIndex extends PartitionedIndexBase<TestExecutionWithPartition> implements IProjectIndex {
	
	/**
	 * Name of this schema entry.
	 */
	public static final String INDEX_NAME = "test-executions";

	/** Constructor */
	public TestExecutionIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns timestamp of last test run for specified <code>uniformPath</code> in
	 * the specified <code>partition</code>. Returns 0 if the test does not
	 * exist yet.
	 */
	public long getLastTestedTimestampForPath(String partition, UniformPath uniformPath) throws StorageException {
		// A missing test maps to 0 through the Optional, so callers cannot tell a missing test
		// from a test stored with timestamp 0.
		return Optional.ofNullable(getValue(partition, uniformPath.toString())).map(TestExecutionWithPartition::getTimestamp)
				.orElse(0L);
	}

	/**
	 * Returns the test stored for the given <code>uniformPath</code> in the
	 * given <code>partition</code>.
	 */
	public TestExecutionWithPartition getTest(String partition, UniformPath uniformPath) throws StorageException {
		return getValue(partition, uniformPath);
	}

	/**
	 * Returns the sorted names of all partitions that contain a test for the
	 * given <code>uniformPath</code>.
	 */
	public List<String> getPartitionsForTest(UniformPath uniformPath) throws StorageException {
		List<PartitionAndPath> partitionAndPaths = CollectionUtils.map(getPartitions(),
				partition -> new PartitionAndPath(partition, uniformPath));

		// getValues yields one slot per known partition, with null where that partition has no
		// entry for the path. Those slots are dropped. The names come from each stored value's own
		// getPartition and are sorted in natural String order.
		return getValues(partitionAndPaths).stream().filter(Objects::nonNull).map(TestExecutionWithPartition::getPartition)
				.sorted().collect(Collectors.toList());
	}

	/**
	 * Returns the tests for the given <code>testUniformPaths</code> in the
	 * given <code>partition</code>.
	 */
	public List<TestExecutionWithPartition> getTestsForUniformPaths(String partition, List<UniformPath> testUniformPaths)
			throws StorageException {
		return getValuesForUniformPaths(partition, testUniformPaths);
	}

	/**
	 * Sets tests for specified <code>uniformPathsAndValues</code> in
	 * appropriate partitions.
	 */
	protected void setTests(PairList<String, TestExecutionWithPartition> uniformPathsAndValues) throws StorageException {
		// Partitions are taken from the values, not the keys, and the Set collapses duplicates.
		Set<String> partitions = uniformPathsAndValues.getSecondList().stream().map(TestExecutionWithPartition::getPartition)
				.collect(Collectors.toSet());

		// Partitions are registered before the write so that code iterating getPartitions(), such
		// as getPartitionsForTest and removeTestsFromAllPartitions, also visits the partitions
		// written here.
		addPartitions(partitions);

		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			// The key uses the value's own partition, so each value is always stored under the
			// partition it names.
			String key = makeKey(uniformPathsAndValues.getSecond(i).getPartition(), uniformPathsAndValues.getFirst(i));
			byte[] value = StorageUtils.serialize(uniformPathsAndValues.getSecond(i));

			keysValues.add(key, value);
		}

		// All entries are written with a single batched put.
		store.putWithStrings(keysValues);
	}

	/**
	 * Sets tests for specified <code>UniformPath</code>. If tests for
	 * <code>UniformPaths</code> are already present, they will be replaced by
	 * the new ones.
	 */
	public void setTestsForUniformPaths(PairList<UniformPath, TestExecutionWithPartition> uniformPathsAndValues)
			throws StorageException {
		setTests(UniformPathCompatibilityUtil.convertPairList(uniformPathsAndValues));
	}

	/**
	 * Removes the tests for the given <code>uniformPaths</code> from the given
	 * <code>partition</code>.
	 */
	public void removeTests(String partition, List<String> uniformPaths) throws StorageException {
		removeValues(partition, uniformPaths);
	}

	/**
	 * Removes the tests for the given <code>uniformPaths</code> from all
	 * partitions.
	 */
	public void removeTestsFromAllPartitions(List<String> uniformPaths) throws StorageException {
		for (String partition : getPartitions()) {
			removeValues(partition, uniformPaths);
		}
	}

	/**
	 * Returns the tests for the specified list of <code>testKeys</code>. Only
	 * keys in the correct format will be regarded.
	 * 
	 * @throws StorageException
	 *             in case of an error in the underlying store.
	 */
	public List<TestExecutionWithPartition> getTestsForKeys(List<String> testKeys) throws StorageException {
		List<TestExecutionWithPartition> result = new ArrayList<>();

		// Keys rejected by filterKeys are dropped before the lookup, so the result can be shorter
		// than testKeys.
		List<byte[]> values = store.getWithStrings(new ArrayList<>(filterKeys(testKeys)));

		for (byte[] value : values) {
			result.add(StorageUtils.deserialize(value));
		}

		return result;
	}

}
