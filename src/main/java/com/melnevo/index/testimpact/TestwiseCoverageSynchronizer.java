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
import java.util.stream.IntStream;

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
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.IntList;
import org.solmerio.lib.commons.math.Range;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Imports the transient test coverage index into a timeless one. */
@ASolmeRioProcessor(description = "Implements test impact synchronization.")
public class TestwiseCoverageSynchronizer extends SolmeRioProcessorBase {

	/** Commit descriptor. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** MethodInfoIndex. */
	@ASolmeRioFieldParameter(parameter = "tga-method-info", attribute = "r-index", description = "Index containing method info.")
	public MethodInfoIndex methodInfoIndex;

	/** Content index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** Temporary testwise coverage index. */
	private TemporaryTestwiseCoverageIndex temporaryTestwiseCoverageIndex;

	/** The delta of the temporary testwise coverage index. */
	private KeyDelta coverageDelta;

	/** Line coverage index. */
	@ASolmeRioFieldParameter(parameter = "line-coverage", attribute = "rw-index", description = "The index to synchronize the coverage infos to.")
	public LineCoverageIndex lineCoverageIndex;

	/** The delta of the test details index. */
	@ASolmeRioFieldParameter(parameter = "test-details", attribute = "delta", description = "The delta for the test details index.")
	public KeyDelta testDetailsDelta;

	/** Tests-to-methods map index. */
	@ASolmeRioFieldParameter(parameter = "tests-to-methods", attribute = "rw-index", description = "The tests to methods mapping index.")
	public TestsToMethodsMapIndex newTestsToMethodsMapIndex;

	/** Impacted tests index. */
	@ASolmeRioFieldParameter(parameter = "impacted-tests", attribute = "rw-index", description = "The tests to methods mapping index.")
	public ImpactedTestsIndex impactedTestsIndex;

	/** Setter for coverage store and delta */
	@ASolmeRioParameter(name = "temp-testwise-coverage", minOccurrences = 1, maxOccurrences = 1, description = "The index for temporary storing coverage information.")
	public void setCoverageStoreAndDelta(@ASolmeRioAttribute(name = "raw-store", description = "The testwise coverage store.") IStore store,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.temporaryTestwiseCoverageIndex = new TemporaryTestwiseCoverageIndex(store);
		coverageDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws StorageException {

		// Coverage is only converted when the temporary index gained or changed keys. A delta with
		// deletions alone skips straight to test detail cleanup.
		if (!coverageDelta.getAddedOrChangedKeys().isEmpty()) {
			processCoverage();
		}

		List<String> deletedTestDetails = testDetailsDelta.getDeletedKeysAsStrings();
		if (!deletedTestDetails.isEmpty()) {
			// A deleted test detail removes the test from both the tests-to-methods mapping and
			// the impacted tests index, so neither keeps stale entries for it.
			newTestsToMethodsMapIndex.deleteTests(ImpactedTestsIndex.convertKeysToPartitionAndTests(deletedTestDetails));
			impactedTestsIndex.removeTests(ImpactedTestsIndex.convertKeysToPartitionAndTests(deletedTestDetails));
		}

		return null;
	}

	/** Process coverage. */
	private void processCoverage() throws StorageException {
		// The coverage infos are read before the raw keys are removed. Reversing these two steps
		// would leave nothing to read.
		List<String> changedKeys = coverageDelta.getAddedOrChangedKeysAsStrings();

		Map<PartitionAndTest, MultiFileRangeCoverageInfo> coverageInfosByPartitionAndTest = temporaryTestwiseCoverageIndex
				.getCoverageInfos(changedKeys);

		// remove raw keys now that we have the multi file range coverage
		temporaryTestwiseCoverageIndex.removeRawKeys(changedKeys);

		// When the changed keys yield no coverage info, nothing is written. The raw keys have
		// already been removed at this point.
		if (coverageInfosByPartitionAndTest.isEmpty()) {
			return;
		}

		// All entries are expected to share the same partition and timestamp (asserted later), so any entry can be
		// used to determine them.
		Entry<PartitionAndTest, MultiFileRangeCoverageInfo> someEntry = coverageInfosByPartitionAndTest.entrySet()
				.iterator().next();
		// The partition and timestamp come from an arbitrary entry. convertToTestsToMethodsMapping
		// then asserts that every other entry matches them.
		String partition = someEntry.getKey().getPartition();
		long timestamp = someEntry.getValue().getTimestamp();

		// Coverage for a different commit is ignored silently.
		if (timestamp != commit.getTimestamp()) {
			// The raw keys were already removed above, so coverage whose timestamp differs from
			// the processed commit is dropped for good.
			return;
		}

		SetMap<PartitionAndTest, String> methodInfoSetMap = convertToTestsToMethodsMapping(partition, timestamp,
				coverageInfosByPartitionAndTest);

		// The partition is registered before its coverage infos are appended under the commit
		// timestamp.
		newTestsToMethodsMapIndex.addPartition(partition);
		newTestsToMethodsMapIndex.appendCoverageInfos(timestamp, methodInfoSetMap);

		PairList<String, LineCoverageInfo> lineCoverageInfos = convertToLineCoverageInfos(
				coverageInfosByPartitionAndTest, timestamp);

		// The line coverage of all tests is merged per file and stored under the partition. Which
		// test covered a line is not kept here.
		lineCoverageIndex.setCoverageInfos(partition, lineCoverageInfos);
	}

	/** Convert test coverage infos to line coverage infos per uniform path */
	private static PairList<String, LineCoverageInfo> convertToLineCoverageInfos(
			Map<PartitionAndTest, MultiFileRangeCoverageInfo> coverageInfosByPartitionAndTest, long timestamp) {
		// Keyed by uniform path. A file covered by several tests gets one LineCoverageInfo, and
		// each test's lines are added to it.
		Map<String, LineCoverageInfo> coverage = new HashMap<>();
		for (MultiFileRangeCoverageInfo coverageOfASingleTest : coverageInfosByPartitionAndTest.values()) {
			for (Entry<String, IntList> coveredRangesPerFile : coverageOfASingleTest.getCoverage().entrySet()) {
				LineCoverageInfo lineCoverageInfo = coverage.computeIfAbsent(coveredRangesPerFile.getKey(),
						uniformPath -> new LineCoverageInfo(timestamp, false));

				// Each covered line of the test is marked as fully covered.
				lineCoverageInfo.addLineCoverage(IntStream.of(coveredRangesPerFile.getValue().toArray()),
						ELineCoverage.FULLY_COVERED);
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
	 * Convert test coverage infos to the format stored in the index
	 *
	 * @param partition
	 *            assert all methods are part of this
	 * @param timestamp
	 *            assert all methods have this
	 */
	private SetMap<PartitionAndTest, String> convertToTestsToMethodsMapping(String partition, long timestamp,
			Map<PartitionAndTest, MultiFileRangeCoverageInfo> coverageInfosByPartitionAndTest)
			throws StorageException {
		// fetch and transform all necessary methodInfos. Most coverageInfos will have a lot of overlap.
		Map<String, PairList<OffsetBasedRegion, LineBasedRegion>> methodInfoMap = prefetchMethodInfos(
				coverageInfosByPartitionAndTest.values());

		// Only tests with at least one entry in the coverage map are added. A test whose coverage
		// hits no known method may end up with no methods.
		SetMap<PartitionAndTest, String> methodInfoSetMap = new SetMap<>();
		for (Entry<PartitionAndTest, MultiFileRangeCoverageInfo> entry : coverageInfosByPartitionAndTest.entrySet()) {
			// A single change set must belong to one partition and one timestamp. processCoverage
			// depends on this when it takes them from one entry.
			CCSMAssert.isTrue(partition.equals(entry.getKey().getPartition()),
					"Change set contains coverage of two different partitions");
			CCSMAssert.isTrue(timestamp == entry.getValue().getTimestamp(),
					"Change set contains coverage of two different timestamps");

			UniformPath testUniformPath = entry.getKey().getUniformPath();

			// Method regions are looked up in the map prefetched once for all tests, not fetched
			// again per test.
			Set<String> coveredMethods = aggregateMultiFileCoverageToMethods(entry.getValue(), methodInfoMap);

			// key of the test case within the partition
			PartitionAndTest testCase = new PartitionAndTest(partition, testUniformPath);

			methodInfoSetMap.addAll(testCase, coveredMethods);
		}
		return methodInfoSetMap;
	}

	/**
	 * Prefetch methods for all covered uniform paths in the given coverage infos.
	 * 
	 * @return a map from path to method regions for that path
	 */
	private Map<String, PairList<OffsetBasedRegion, LineBasedRegion>> prefetchMethodInfos(
			Collection<MultiFileRangeCoverageInfo> coverageInfos) throws StorageException {
		// Paths are deduplicated, and their order is fixed, because the two index lookups below
		// are matched to them by position.
		List<String> allCoveredUniformPaths = coverageInfos.stream()
				.flatMap(multiFileRangeCoverageInfo -> multiFileRangeCoverageInfo.getCoverage().keySet().stream())
				.distinct().collect(Collectors.toList());

		// Both result lists are read by the same index i as allCoveredUniformPaths. The code
		// assumes each one returns values in the requested order.
		List<MethodInfoContainer> containers = methodInfoIndex.getValues(allCoveredUniformPaths);
		List<TokenElementInfo> tokenElement = contentIndex.getValues(allCoveredUniformPaths);

		Map<String, PairList<OffsetBasedRegion, LineBasedRegion>> uniformPathToMethodsMap = new HashMap<>(
				allCoveredUniformPaths.size());

		for (int i = 0; i < allCoveredUniformPaths.size(); i++) {
			// Paths without method info are skipped. They get no entry in the map, and
			// aggregateMultiFileCoverageToMethods then ignores them.
			if (containers.get(i) != null) {
				// Offsets are converted to lines against the file text from the content index. The
				// text must be the same content the method regions were computed on.
				LineOffsetConverter converter = new LineOffsetConverter(tokenElement.get(i).getText());
				for (OffsetBasedRegion region : containers.get(i).keySet()) {
					LineBasedRegion lineBasedRegion = LineOffsetUtils.convertToLineRegion(region, converter);
					PairList<OffsetBasedRegion, LineBasedRegion> methodList = uniformPathToMethodsMap.computeIfAbsent(
							allCoveredUniformPaths.get(i), path -> new PairList<>());
					methodList.add(region, lineBasedRegion);
				}
			}
		}
		return uniformPathToMethodsMap;
	}

	/** Collects the keys of all methods that are covered by the given coverage of a single test case. */
	private static Set<String> aggregateMultiFileCoverageToMethods(
			MultiFileRangeCoverageInfo multiFileRangeCoverageInfo,
			Map<String, PairList<OffsetBasedRegion, LineBasedRegion>> methodInfoMap) {
		Set<String> methodInfoSetMap = new HashSet<>();
		Map<String, IntList> coverage = multiFileRangeCoverageInfo.getCoverage();
		for (String uniformPath : coverage.keySet()) {
			PairList<OffsetBasedRegion, LineBasedRegion> methodInfos = methodInfoMap.get(uniformPath);
			// A covered file with no known methods adds nothing to the result.
			if (methodInfos != null) {
				methodInfoSetMap
						.addAll(aggregateRangesToCoveredMethods(uniformPath, methodInfos, coverage.get(uniformPath)));
			}
		}
		return methodInfoSetMap;
	}

	/**
	 * Find all [LineBasedRegion] in [methodInfos] that overlap at least one of the [coveredRanges]
	 *
	 * @return the method keys of the covered methods
	 */
	private static Collection<String> aggregateRangesToCoveredMethods(String uniformPath,
			PairList<OffsetBasedRegion, LineBasedRegion> methodInfos, IntList coveredRanges) {
		Set<String> methodsCoveredByTests = new HashSet<>();
		for (Pair<OffsetBasedRegion, LineBasedRegion> pair : methodInfos) {
			LineBasedRegion lineBasedRegion = pair.getSecond();
			if (isCovering(coveredRanges, lineBasedRegion)) {
				methodsCoveredByTests
						.add(MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, pair.getFirst()));
			}
		}
		return methodsCoveredByTests;
	}

	/** @return true iff the given range overlaps at least one of the given coveredRanges */
	private static boolean isCovering(IntList coveredRanges, LineBasedRegion lineBasedRegion) {
		// The method's line span is compared with the covered ranges. Any overlap counts, so a
		// single covered line marks the whole method as covered.
		Range methodRange = new Range(lineBasedRegion.getStart(), lineBasedRegion.getEnd());
		return IntStream.of(coveredRanges.toArray()).anyMatch(line -> methodRange.contains(new Range(line, line)));
	}
}
