package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores two mappings: (1) the mapping from method to tests that cover the method (method to test mapping) and the reverse mapping from test to methods that the test covers
 * (test to method mapping).
 * The intention is to be able retrieve the covering tests for a method as well as a set of methods that a test covered.
 * We need the first for retrieving a list of tests that cover a list of methods (query 1) which is needed when determining which tests might be affected by a changed method.
 * We need the second in two use cases: (1) For getting the coverage details of a test (query 2) and (2) for updating the method to test mapping, because we need to figure out which
 * method-to-test mappings are affected the coverage of a test.
 *
 * To support this, this class provides the following:
 * (1) The method to test mapping contains all tests that we find in coverage can cover the given methods.
 * (2) For each test, we store a set of methods it covers together with a timestamp.
 *
 * This index is branched.
 */
@Index(name = TestsToMethodsMapIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED})
public class TestsToMethodsMapIndex extends PartitionIndexBase implements IProjectIndex {

	public static final String INDEX_NAME = "tests-to-methods";

	/**
	 * We store entries of the form m#&lt;method-id&gt;=[test1,test2,...] (method to test mapping) as well as t#&lt;test-id&gt;=[method-id1,method-id2,...] (test to method mapping).
	 * This is to make those keys distinguishable.
	 */
	private final static String TEST_PREFIX = "t#";
	private final static String METHOD_PREFIX = "m#";

	// Marks sets built only for comparison; such sets are never stored.
	private final static long NO_TIMESTAMP = -1;

	/**
	 * Constructor.
	 */
	public TestsToMethodsMapIndex(IStore store) {
		super(store);
	}

	/**
	 * Appends coverage information to this index. The coverage information is a map from test case (identified by test name and partition) to method list.
	 *
	 * The method to test mapping is updated for all methods that were covered before or are covered now by the given tests.
	 *
	 * The test to method mapping is overwritten with the given coverage of each test, stored together with the given timestamp.
	 *
	 * @param timestamp      The timestamp of the current commit.
	 * @param tests          The tests with their executed methods.
	 */
	void appendCoverageInfos(long timestamp, SetMap<PartitionAndTest, String> tests) throws StorageException {
		// The method to test mapping is updated first because it reads the old test to method
		// entries that the next call overwrites.
		updateMethodToTestsMapping(tests);
		overwriteTestToMethodsMapping(timestamp, tests);
	}

	private void updateMethodToTestsMapping(SetMap<PartitionAndTest, String> tests) throws StorageException {
		List<PartitionAndTest> currentExecutedTests = new ArrayList<>(tests.getKeys());
		// Entries are null for tests without earlier coverage; the list lines up by position with
		// currentExecutedTests.
		List<MethodSet> previouslyCoveredMethods = getMethodSetsCoveredBy(currentExecutedTests);
		// The map covers every method that was or is now covered by any of these tests, so the
		// lookups below never return null.
		Map<String, ArrayList<PartitionAndTest>> methodToTestsMapping = getMethodLocationToTestsMapping(mergeSets(tests.getValues(), previouslyCoveredMethods));

		// For each executed tests, we need to fix methodToCovered mapping corresponding to removal and addition of covered
		// methods, if applicable. To do this, we have to have access to the previously covered methods in methodToCovered mapping.
		for (int i = 0; i < tests.size(); ++i) {
			MethodSet oldMethods = previouslyCoveredMethods.get(i);
			if (oldMethods == null) {
				oldMethods = new MethodSet(NO_TIMESTAMP);
			}
			PartitionAndTest testCase = currentExecutedTests.get(i);
			MethodSet newMethods = new MethodSet(NO_TIMESTAMP, tests.getCollection(testCase));

			// Example: old {a, b}, new {b, c} gives not executed anymore {a} and newly executed
			// {c}; b keeps its entry unchanged.
			MethodSet methodsNotExecutedAnymore = MethodSet.getRelativeComplement(oldMethods, newMethods);
			MethodSet newlyExecutedMethods = MethodSet.getRelativeComplement(newMethods, oldMethods);

			// by removing the test that was not covered any more from all previously covered methods and adding the test to the newly covered methods
			// we can calculate the new values for methodToCovered mapping
			for (String method : methodsNotExecutedAnymore) {
				ArrayList<PartitionAndTest> tests1 = methodToTestsMapping.get(method);
				// Removes one occurrence; the list can repeat a test only if the stored entry
				// already did.
				tests1.remove(testCase);
			}

			for (String method : newlyExecutedMethods) {
				ArrayList<PartitionAndTest> tests1 = methodToTestsMapping.get(method);
				tests1.add(testCase);
			}

		}

		storeMethodsToTestsMapping(methodToTestsMapping);
	}

	/**
	 * Returns a mapping from the given method keys to the tests that already exist in the index for them.
	 */
	private Map<String, ArrayList<PartitionAndTest>> getMethodLocationToTestsMapping(Set<String> methodLocationKeys) throws StorageException {
		// Copied to a list so keys and looked-up values can be paired by position.
		List<String> allAffectedMethods = new ArrayList<>(methodLocationKeys);

		// this list contains either results from the index or null if the index contained no entries for that key.
		List<ArrayList<PartitionAndTest>> previouslyCoveringTests = getTestsCoveringMethods(allAffectedMethods);

		// Methods without entries get an empty list, so the result has a value for every method.
		Map<String, ArrayList<PartitionAndTest>> mapping = new HashMap<>();
		for (int i = 0; i < allAffectedMethods.size(); ++i) {
			ArrayList<PartitionAndTest> tests = previouslyCoveringTests.get(i);
			if (tests == null) {
				tests = new ArrayList<>();
			}
			mapping.put(allAffectedMethods.get(i), tests);
		}
		return mapping;
	}

	private static Set<String> mergeSets(Collection<String> startSet, List<MethodSet> listOfSets) {
		Set<String> result = new HashSet<>(startSet);
		for (MethodSet previouslyCoveredMethodSet : listOfSets) {
			if (previouslyCoveredMethodSet != null) {
				result.addAll(previouslyCoveredMethodSet.toSet());
			}
		}
		return result;
	}

	// Methods whose test list ends up empty are stored with an empty list, not removed.
	private void storeMethodsToTestsMapping(Map<String, ArrayList<PartitionAndTest>> methodLocationToTestsMapping) throws StorageException {
		PairList<String, byte[]> updatedEntries = new PairList<>();

		for (String method : methodLocationToTestsMapping.keySet()) {
			// Sorted so equal test sets always serialize to the same bytes.
			ArrayList<PartitionAndTest> tests = new ArrayList<>(CollectionUtils.sort(methodLocationToTestsMapping.get(method)));
			updatedEntries.add(makeMethodKey(method), StorageUtils.serialize(tests));
		}

		store.putWithStrings(updatedEntries);
	}

	void storeTestsToMethodsMapIndexUpdate(TestsToMethodsMapIndexUpdate testsToMethodsMapIndexUpdate) throws StorageException {
		PairList<String, byte[]> updatedEntries = new PairList<>();

		for (String method : testsToMethodsMapIndexUpdate.methodLocationToTests.getKeys()) {
			ArrayList<PartitionAndTest> tests = new ArrayList<>(CollectionUtils.sort(testsToMethodsMapIndexUpdate.methodLocationToTests.getCollection(method)));
			updatedEntries.add(makeMethodKey(method), StorageUtils.serialize(tests));
		}

		for (Map.Entry<PartitionAndTest, MethodSet> entry : testsToMethodsMapIndexUpdate.testToMethodLocations.entrySet()) {
			PartitionAndTest test = entry.getKey();
			MethodSet methodsCoveredByTest = entry.getValue();
			updatedEntries.add(makeTestKey(test), StorageUtils.serialize(methodsCoveredByTest));
		}


		//First remove all old method to test mappings, then put the correct method to test mappings
		store.removeWithStrings(makeMethodKeys(testsToMethodsMapIndexUpdate.deletedMethodLocations));
		store.putWithStrings(updatedEntries);
	}

	/**
	 * Returns a list of covering tests for a given list of methods. The order of the returned list corresponds to the order of the given list of methods. If a certain method is not known,
	 * the returned list item for this index will be <code>null</code>.
	 */
	List<ArrayList<PartitionAndTest>> getTestsCoveringMethods(List<String> methods) throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(makeMethodKeys(methods)));
	}

	/**
	 * Returns all tests that cover the given method.
	 */
	public List<PartitionAndTest> getTestsCoveringMethod(MethodLocation method) throws StorageException {
		String key = MethodInfoIndex.makeKeyFromPathAndRegion(method.getUniformPath(), method.getRegion());
		return getTestsCoveringMethod(key);
	}

	/**
	 * Returns all tests that cover the given method (given with key).
	 */
	private ArrayList<PartitionAndTest> getTestsCoveringMethod(String method) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(makeMethodKey(method)));
	}


	private void overwriteTestToMethodsMapping(long timestamp, SetMap<PartitionAndTest, String> testMethodsList) throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();

		for (PartitionAndTest testCase : testMethodsList.getKeys()) {
			String key = makeTestKey(testCase);

			MethodSet newMethodSet = new MethodSet(timestamp, testMethodsList.getCollection(testCase));
			byte[] value = StorageUtils.serialize(newMethodSet);
			keysValues.add(key, value);
		}

		store.putWithStrings(keysValues);
	}

	/**
	 * Returns a list of methods covered by a list of tests. Will return <code>null</code> if the test has previously had no coverage info. The returned list will have the same size and order
	 * as the given list of test cases.
	 */
	List<MethodSet> getMethodSetsCoveredBy(List<PartitionAndTest> tests) throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(makeTestKeys(tests)));
	}

	private static String makeTestKey(PartitionAndTest testCase) {
		// Test keys carry the partition, whereas method keys do not, so one method entry lists
		// tests from all partitions.
		return makeKey(testCase.getPartition(), TEST_PREFIX + testCase.getUniformPath());
	}

	private static List<String> makeTestKeys(List<PartitionAndTest> testCases) {
		return CollectionUtils.map(testCases, TestsToMethodsMapIndex::makeTestKey);
	}

	private static String makeMethodKey(String method) {
		// Method keys get no partition, so getAllMethodEntries can scan them by the bare prefix.
		return METHOD_PREFIX + method;
	}

	private static List<String> makeMethodKeys(List<String> methods) {
		return CollectionUtils.map(methods, TestsToMethodsMapIndex::makeMethodKey);
	}

	/**
	 * Returns a list of all methods with test-wise coverage stored from the given input list. Methods that are covered by no test are not included.
	 *
	 * @param methods List of studied methods.
	 * @return the intersection of the methods and methods with test-wise coverage data stored.
	 */
	@SuppressWarnings("unchecked")
	public PairList<String, MethodLocation> getAllMethodsWithTestwiseCoverage(List<AssociatedMethodInfo> methods)
			throws StorageException {

		List<byte[]> keys = methods.stream().map(m -> m.getLocation().toIndexKey()).map(TestsToMethodsMapIndex::makeMethodKey)
				.map(StringUtils::stringToBytes).collect(Collectors.toList());

		List<ArrayList<PartitionAndTest>> testsPerMethod = StorageUtils.deserializeValues(store.get(keys));

		PairList<String, MethodLocation> methodsWithTestwiseCoverage = new PairList<>();
		// Pairs methods and lookup results by position; both lists have the same length and order.
		CollectionUtils.forEach(methods, testsPerMethod,
				(method, tests) -> {
					// Methods with a stored but empty test list count as having no coverage.
					if (!CollectionUtils.isNullOrEmpty(tests)) {
						methodsWithTestwiseCoverage.add(method.getMethodName(), method.getLocation());
					}
				});

		return methodsWithTestwiseCoverage;
	}

	/**
	 * Returns all tests known to this index from the given partitions covering any of the given methods (without duplicates).
	 */
	public List<PartitionAndTest> getAllCoveringTestsForMethodsMerged(Set<String> partitions,
																	  Collection<String> methods) throws StorageException {

		List<byte[]> keys = methods.stream().map(TestsToMethodsMapIndex::makeMethodKey).map(StringUtils::stringToBytes).collect(Collectors.toList());

		return getTestsForMethodKeysMerged(partitions, keys);
	}

	/**
	 * Returns all tests known to this index in the given partitions covering the given method keys (without duplicates).
	 */
	private List<PartitionAndTest> getTestsForMethodKeysMerged(Set<String> partitions, List<byte[]> keys)
			throws StorageException {
		List<ArrayList<PartitionAndTest>> values = StorageUtils.deserializeValues(store.get(keys));

		Set<PartitionAndTest> coverage = new HashSet<>();
		for (int i = 0; i < keys.size(); i++) {
			List<PartitionAndTest> value = values.get(i);
			if (value != null) {
				for (PartitionAndTest test : value) {
					// Tests from partitions not asked for are dropped; duplicates across methods
					// collapse in the set.
					if (partitions.contains(test.getPartition())) {
						coverage.add(test);
					}
				}
			}
		}
		return new ArrayList<>(coverage);
	}

	/**
	 * Returns all tests known to this index from the given partitions.
	 */
	public List<PartitionAndTest> getAllTests(Set<String> partitions) throws StorageException {
		List<PartitionAndTest> result = new ArrayList<>();

		for (String partition : partitions) {
			List<byte[]> allKeys = new ArrayList<>();
			KeyCollectingCallback callback = new KeyCollectingCallback(allKeys);
			// Scans only the test keys of this partition; the prefix is stripped again to get the
			// test path.
			String keyPrefix = makeKey(partition, TEST_PREFIX);

			store.scan(keyPrefix, callback);

			result.addAll(allKeys.stream().map(StringUtils::bytesToString)
					.map(key -> StringUtils.stripPrefix(key, keyPrefix))
					.map(key -> new PartitionAndTest(partition, key))
					.collect(Collectors.toList()));
		}

		return result;
	}

	/**
	 * Deletes tests from the index. This will remove all references in method to test mapping
	 * and all entries in test to method mapping.
	 */
	void deleteTests(List<PartitionAndTest> testPartitionAndUniformPaths) throws StorageException {
		// Values are null for tests without stored coverage; such tests are only removed from the
		// test keys.
		List<MethodSet> coveredMethods = getMethodSetsCoveredBy(testPartitionAndUniformPaths);
		Map<String, ArrayList<PartitionAndTest>> methodToTestsMapping = getMethodLocationToTestsMapping(
				mergeSets(Collections.emptySet(), coveredMethods));

		for (int i = 0; i < testPartitionAndUniformPaths.size(); ++i) {
			MethodSet oldMethods = coveredMethods.get(i);
			if (oldMethods != null) {
				PartitionAndTest testCase = testPartitionAndUniformPaths.get(i);

				for (String method : oldMethods) {
					ArrayList<PartitionAndTest> tests = methodToTestsMapping.get(method);
					tests.remove(testCase);
				}
			}
		}
		storeMethodsToTestsMapping(methodToTestsMapping);

		// Runs after the method entries are rewritten, because the loop above needs the old test
		// entries.
		store.removeWithStrings(makeTestKeys(testPartitionAndUniformPaths));
	}

	/**
	 * Returns a list of all methods covered by the given test in all of the given partitions.
	 */
	public Set<String> getMethodsCoveredBy(UniformPath pathToTest, List<String> partitions)
			throws StorageException {

		List<PartitionAndTest> testInAllPartitions = resolveTestInPartitions(pathToTest, partitions);

		return getMethodsCoveredBy(testInAllPartitions)
				.stream()
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}

	/**
	 * Returns the last time the given test was executed in the given partitions.
	 *
	 * If the test has no coverage in any of the given partitions, this method will return <code>0</code>.
	 */
	public long getLastTimestampOf(UniformPath pathToTest, List<String> partitions) throws StorageException {
		List<MethodSet> methodSets = getMethodSetsCoveredBy(resolveTestInPartitions(pathToTest, partitions))
				.stream().filter(Objects::nonNull).collect(Collectors.toList());
		// Null sets for partitions without coverage are dropped, so if none remain the result is
		// 0.
		return methodSets.stream().map(MethodSet::getTimestamp).max(Long::compareTo).orElse(0L);
	}

	private static List<PartitionAndTest> resolveTestInPartitions(UniformPath pathToTest, List<String> partitions) {
		return CollectionUtils.map(partitions, partition -> new PartitionAndTest(partition, pathToTest.toString()));
	}


	/**
	 * Returns a list of methods covered by each of a list of tests. The order of the returned list corresponds to the order of the given list of tests cases.
	 */
	public List<Set<String>> getMethodsCoveredBy(List<PartitionAndTest> testCases) throws StorageException {
		List<MethodSet> methodSets = getMethodSetsCoveredBy(testCases);
		return CollectionUtils.map(methodSets, methodSet -> {
			if (methodSet == null) {
				// Tests without coverage get an empty set, keeping the result aligned with the
				// input.
				return Collections.emptySet();
			}
			return methodSet.toSet();
		});
	}

	/**
	 * Returns the entire method to test mapping stored in this index.
	 */
	public PairList<String, ArrayList<PartitionAndTest>> getAllMethodEntries() throws StorageException {
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(METHOD_PREFIX);
		PairList<String, ArrayList<PartitionAndTest>> result = new PairList<>();

		for (Pair<byte[], byte[]> entry : entries) {
			String methodKey = StringUtils.stripPrefix(StringUtils.bytesToString(entry.getFirst()), METHOD_PREFIX);
			result.add(methodKey, StorageUtils.deserialize(entry.getSecond()));
		}

		return result;
	}

	/**
	 * Returns the entire test to method mapping stored in this index.
	 */
	public Map<PartitionAndTest, MethodSet> getAllTestEntries() throws StorageException {
		Map<PartitionAndTest, MethodSet> result = new HashMap<>();

		for (String partition : getPartitions()) {
			// Only partitions the index reports are scanned; test keys of other partitions are not
			// returned.
			PairList<byte[], byte[]> entries = store.getEntriesStartingWith(makeKey(partition, TEST_PREFIX));

			for (Pair<byte[], byte[]> entry : entries) {
				String testUniformPath = StringUtils.stripPrefix(StringUtils.bytesToString(entry.getFirst()), makeKey(partition, TEST_PREFIX));
				result.put(new PartitionAndTest(partition, testUniformPath), StorageUtils.deserialize(entry.getSecond()));
			}
		}

		return result;
	}

}
