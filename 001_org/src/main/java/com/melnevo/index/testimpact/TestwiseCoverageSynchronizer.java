package com.melnevo.index.testimpact;

import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IntList;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Processor that syncs temporary testwise coverage with the overall testwise coverage indexes.
 */
@ASolmeRioProcessor(description = "Implements test impact synchronization.")
public class TestwiseCoverageSynchronizer extends SolmeRioProcessorBase {

	/** The current commit. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/**
	 * The method info index containing method regions used to aggregate testwise
	 * line coverage to method coverage.
	 */
	@ASolmeRioFieldParameter(parameter = "tga-method-info", attribute = "r-index", description = "Index containing method info.")
	public MethodInfoIndex methodInfoIndex;

	/** The content index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** The temporary testwise coverage index. */
	private TemporaryTestwiseCoverageIndex temporaryTestwiseCoverageIndex;

	/** The key delta of the temporary testwise coverage. */
	private KeyDelta coverageDelta;

	/** The line coverage index. */
	@ASolmeRioFieldParameter(parameter = "line-coverage", attribute = "rw-index", description = "The index to synchronize the coverage infos to.")
	public LineCoverageIndex lineCoverageIndex;

	/** The delta for the test details index. */
	@ASolmeRioFieldParameter(parameter = "test-details", attribute = "delta", description = "The delta for the test details index.")
	public KeyDelta testDetailsDelta;

	/** The tests to method mapping. */
	@ASolmeRioFieldParameter(parameter = "tests-to-methods", attribute = "rw-index", description = "The tests to methods mapping index.")
	public TestsToMethodsMapIndex newTestsToMethodsMapIndex;

	/** The impacted tests index. */
	@ASolmeRioFieldParameter(parameter = "impacted-tests", attribute = "rw-index", description = "The tests to methods mapping index.")
	public ImpactedTestsIndex impactedTestsIndex;

	/** The testwise coverage change index. */
	@ASolmeRioFieldParameter(parameter = "testwise-coverage-changes", attribute = "rw-index", description = "The testwise coverage change index.")
	public TestwiseCoverageChangeIndex testwiseCoverageChangeIndex;

	/** Sets the temporary coverage store and its delta. */
	@ASolmeRioParameter(name = "temp-testwise-coverage", minOccurrences = 1, maxOccurrences = 1, description = "The index for temporary storing coverage information.")
	public void setCoverageStoreAndDelta(
			@ASolmeRioAttribute(name = "raw-store", description = "The testwise coverage store.") IStore store,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.temporaryTestwiseCoverageIndex = new TemporaryTestwiseCoverageIndex(store);
		coverageDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws StorageException {
		// The entry is loaded once and written back at the end, so coverage changes and test
		// deletions from this commit are saved together in one write.
		TestChangeEntry testChangeEntry = testwiseCoverageChangeIndex.getExistingOrEmptyEntry(commit);

		// Skipping on an empty delta avoids reading and clearing the temporary store when no test
		// uploaded coverage for this commit.
		if (!coverageDelta.getAddedOrChangedKeys().isEmpty()) {
			processCoverage(testChangeEntry);
		}

		// Deleted test details are handled after coverage, so a test that was both re-covered and
		// deleted in one run ends up removed from the mapping and impacted tests.
		List<String> deletedTestDetails = testDetailsDelta.getDeletedKeysAsStrings();
		if (!deletedTestDetails.isEmpty()) {
			List<PartitionAndTest> testPartitionAndUniformPaths = ImpactedTestsIndex
					.convertKeysToPartitionAndTests(deletedTestDetails);
			newTestsToMethodsMapIndex.deleteTests(testPartitionAndUniformPaths);
			impactedTestsIndex.removeTests(testPartitionAndUniformPaths);
			testChangeEntry.addDeletedTests(testPartitionAndUniformPaths);
		}

		testwiseCoverageChangeIndex.setEntry(testChangeEntry);
		return null;
	}

	/**
	 * Takes a list of keys of testwise coverage that were added or modified and
	 * processes them accordingly:
	 * 
	 * <ol>
	 * <li>Fetch the actual coverage data from the temporary index
	 * <li>Remove the coverage data from the temporary index
	 * <li>Calculate which methods are covered by each test and update the tests to
	 * methods mapping
	 * <li>Update the line coverage index
	 * </ol>
	 * 
	 * Coverage whose timestamp differs from the current commit is not
	 * synchronized.
	 */
	private void processCoverage(TestChangeEntry testChangeEntry) throws StorageException {
		// Retrieved changed testwise keys
		List<String> changedKeys = coverageDelta.getAddedOrChangedKeysAsStrings();

		// Read raw coverage data form temporary index
		Map<PartitionAndTest, MultiFileRangeCoverageInfo> coverageInfosByPartitionAndTest = temporaryTestwiseCoverageIndex
				.getCoverageInfos(changedKeys);

		// Remove temporary raw coverage data
		temporaryTestwiseCoverageIndex.removeRawKeys(changedKeys);

		// Nothing is read back for the changed keys, so there is no partition or timestamp to
		// take; the raw keys are already removed above.
		if (coverageInfosByPartitionAndTest.isEmpty()) {
			return;
		}

		// The partition and timestamp of an arbitrary entry stand for the whole change set;
		// convertToTestsToMethodsMapping asserts that every entry matches them.
		Entry<PartitionAndTest, MultiFileRangeCoverageInfo> someEntry = coverageInfosByPartitionAndTest.entrySet()
				.iterator().next();
		String partition = someEntry.getKey().getPartition();
		long timestamp = someEntry.getValue().getTimestamp();
		// The raw keys were already removed, so coverage for another timestamp is dropped here
		// rather than kept for a later run.
		if (timestamp != commit.getTimestamp()) {
			// Only synchronize coverage belonging to the current commit.
			return;
		}

		// List of methods covered by a list of tests
		SetMap<PartitionAndTest, String> methodInfoSetMap = convertToTestsToMethodsMapping(partition, timestamp,
				coverageInfosByPartitionAndTest);
		// The partition is registered before its coverage is appended.
		newTestsToMethodsMapIndex.addPartition(partition);
		newTestsToMethodsMapIndex.appendCoverageInfos(timestamp, methodInfoSetMap);
		testChangeEntry.addChangedTests(methodInfoSetMap.getKeys());

		// Map all coverage to line coverage
		PairList<String, LineCoverageInfo> lineCoverageInfos = convertToLineCoverageInfos(
				coverageInfosByPartitionAndTest, timestamp);

		// Update full coverage index
		lineCoverageIndex.setCoverageInfos(partition, lineCoverageInfos);
	}

	/** Converts multi-file coverage into line coverage. */
	private static PairList<String, LineCoverageInfo> convertToLineCoverageInfos(
			Map<PartitionAndTest, MultiFileRangeCoverageInfo> coverageInfosByPartitionAndTest, long timestamp) {
		// Coverage of all tests is merged per file, so a line covered by any test counts as fully
		// covered; the per-test split exists only in the tests-to-methods mapping.
		Map<String, LineCoverageInfo> coverage = new HashMap<>();
		for (MultiFileRangeCoverageInfo coverageOfASingleTest : coverageInfosByPartitionAndTest.values()) {
			for (Entry<String, IntList> coveredRangesPerFile : coverageOfASingleTest.getCoverage().entrySet()) {
				LineCoverageInfo lineCoverageInfo = coverage.computeIfAbsent(coveredRangesPerFile.getKey(),
						uniformPath -> new LineCoverageInfo(timestamp, false));
				// Each value in the IntList is handed to addLineCoverage as one line number, the
				// same values isCovering compares with method line bounds.
				for (int i = 0; i < coveredRangesPerFile.getValue().getSize(); i++) {
					lineCoverageInfo.addLineCoverage(coveredRangesPerFile.getValue().get(i),
							ELineCoverage.FULLY_COVERED);
				}
			}
		}

		PairList<String, LineCoverageInfo> result = new PairList<>();
		for (String uniformPath : coverage.keySet()) {
			LineCoverageInfo lineCoverageInfo = coverage.get(uniformPath);
			result.add(uniformPath, lineCoverageInfo);
		}
		return result;
	}

	/**
	 * Converts test-to-coverage line-based mapping into a test-to-method set map.
	 */
	private SetMap<PartitionAndTest, String> convertToTestsToMethodsMapping(String partition, long timestamp,
			Map<PartitionAndTest, MultiFileRangeCoverageInfo> coverageInfosByPartitionAndTest)
			throws StorageException {
		// Method regions are fetched once for every file touched by any test, so each file is read
		// from the indexes only once, not once per test.
		Map<String, PairList<OffsetBasedRegion, LineBasedRegion>> methodInfoMap = prefetchMethodInfos(
				coverageInfosByPartitionAndTest.values());

		// List of methods covered by a list of tests
		SetMap<PartitionAndTest, String> methodInfoSetMap = new SetMap<>();
		for (Entry<PartitionAndTest, MultiFileRangeCoverageInfo> entry : coverageInfosByPartitionAndTest.entrySet()) {
			CCSMAssert.isTrue(partition.equals(entry.getKey().getPartition()),
					"Change set contains coverage of two different partitions");
			CCSMAssert.isTrue(timestamp == entry.getValue().getTimestamp(),
					"Change set contains coverage of two different timestamps");

			UniformPath testUniformPath = entry.getKey().getUniformPath();
			Set<String> coveredMethods = aggregateMultiFileCoverageToMethods(entry.getValue(), methodInfoMap);
			// A new key is built from the checked partition and the test path, so every key in the
			// result carries the same partition.
			PartitionAndTest testCase = new PartitionAndTest(partition, testUniformPath);
			methodInfoSetMap.addAll(testCase, coveredMethods);
		}
		return methodInfoSetMap;
	}

	/**
	 * Prefetches all method infos for the given coverage change set and maps them
	 * from content offsets to line offsets.
	 */
	private Map<String, PairList<OffsetBasedRegion, LineBasedRegion>> prefetchMethodInfos(
			Collection<MultiFileRangeCoverageInfo> coverageInfos) throws StorageException {
		// Paths are de-duplicated and kept in a list because both index lookups below return
		// values by position in this list.
		List<String> allCoveredUniformPaths = coverageInfos.stream()
				.flatMap(multiFileRangeCoverageInfo -> multiFileRangeCoverageInfo.getCoverage().keySet().stream())
				.distinct().collect(Collectors.toList());
		// Both lookups take the same path list, so index i in containers and tokenElement refers
		// to allCoveredUniformPaths.get(i).
		List<MethodInfoContainer> containers = methodInfoIndex.getValues(allCoveredUniformPaths);
		List<TokenElementInfo> tokenElement = contentIndex.getValues(allCoveredUniformPaths);

		Map<String, PairList<OffsetBasedRegion, LineBasedRegion>> uniformPathToMethodsMap = new HashMap<>(
				allCoveredUniformPaths.size());

		// Go through the prefetched method information and map them from content offset
		// to line offsets. Collapse all file paths to a flat map of
		// uniformPath -> List of method regions.
		for (int i = 0; i < allCoveredUniformPaths.size(); i++) {
			// Files without method info get no entry in the map, so coverage in them adds no
			// methods. Content is read only when method info exists for that file.
			if (containers.get(i) != null) {
				// Method regions are stored as character offsets, while coverage is in lines, so
				// each region is converted with the file's own text.
				LineOffsetConverter converter = new LineOffsetConverter(tokenElement.get(i).getText());
				for (OffsetBasedRegion region : containers.get(i).keySet()) {
					LineBasedRegion lineBasedRegion = LineOffsetUtils.convertToLineRegion(region, converter);
					// The list is created lazily, so a file with a container but no regions also
					// gets no entry.
					PairList<OffsetBasedRegion, LineBasedRegion> methodList = uniformPathToMethodsMap.computeIfAbsent(
							allCoveredUniformPaths.get(i), (path) -> new PairList<>());
					methodList.add(region, lineBasedRegion);
				}
			}
		}
		return uniformPathToMethodsMap;
	}

	/**
	 * Calculates the set of method keys covered by a test. The input
	 * {@link MultiFileRangeCoverageInfo} is used to map to file and lines which
	 * are then used to retrieve the respective methods from the given method info
	 * map.
	 *
	 * @param multiFileRangeCoverageInfo
	 *            the coverage info of a test
	 * @param methodInfoMap
	 *            the prefetched method regions per uniform path
	 */
	private static Set<String> aggregateMultiFileCoverageToMethods(
			MultiFileRangeCoverageInfo multiFileRangeCoverageInfo,
			Map<String, PairList<OffsetBasedRegion, LineBasedRegion>> methodInfoMap) {
		// A set, because one method may be reached through several covered lines.
		Set<String> methodInfoSetMap = new HashSet<>();

		Map<String, IntList> coverage = multiFileRangeCoverageInfo.getCoverage();
		for (String uniformPath : coverage.keySet()) {
			// Covered files with no method regions are skipped rather than treated as failures.
			PairList<OffsetBasedRegion, LineBasedRegion> methodInfos = methodInfoMap.get(uniformPath);
			if (methodInfos != null) {
				methodInfoSetMap.addAll(aggregateRangesToCoveredMethods(uniformPath, methodInfos,
						coverage.get(uniformPath)));
			}
		}

		return methodInfoSetMap;
	}

	/**
	 * Converts a list of covered lines and a list of method info regions to a
	 * single list of covered methods.
	 *
	 * @param uniformPath
	 *            used to make the method key
	 * @param methodInfos
	 *            a list of lines ranges from the method info for a single file
	 * @param coveredRanges
	 *            the covered lines
	 */
	private static Collection<String> aggregateRangesToCoveredMethods(String uniformPath,
			PairList<OffsetBasedRegion, LineBasedRegion> methodInfos, IntList coveredRanges) {
		Set<String> methodsCoveredByTests = new HashSet<>();
		for (Pair<OffsetBasedRegion, LineBasedRegion> pair : methodInfos) {
			LineBasedRegion lineBasedRegion = pair.getSecond();
			if (isCovering(coveredRanges, lineBasedRegion)) {
				// The key is built from the offset region, not the line region, so it matches the
				// keys of the method info index.
				methodsCoveredByTests
						.add(MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, pair.getFirst()));
			}
		}
		return methodsCoveredByTests;
	}

	/**
	 * Checks if any of the covered lines lies within the lineBasedRegion.
	 */
	private static boolean isCovering(IntList coveredRanges, LineBasedRegion lineBasedRegion) {
		// A method counts as covered if at least one covered line lies in its inclusive line
		// range; for a method on lines 10 to 20, covered line 20 qualifies and line 21 does not.
		for (int i = 0; i < coveredRanges.getSize(); i++) {
			if (lineBasedRegion.getStart() <= coveredRanges.get(i) && coveredRanges.get(i) <= lineBasedRegion.getEnd()) {
				return true;
			}
		}
		return false;
	}
}
