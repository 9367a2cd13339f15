package com.melnevo.index.testimpact;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.ProcessorRun;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

/**
 * The test impact synchronizer, run by the processor driver with the parameters its trigger of the test impact
 * configuration gets, on two commits of one file covered by tests of one partition.
 */
class TestImpactSynchronizerTest {

	/** The file of the methods. */
	private static final String FILE = "src/Shop.java";

	/** The partition of the tests. */
	private static final String UNIT = "unit";

	/** Directory for the temporary files of the runs. */
	@TempDir
	Path temp;

	/**
	 * The second commit changes the body of a covered method, moves another and deletes a third. The test covering
	 * the changed method is impacted by the change (and still by its earlier failure), the one covering the deleted
	 * method by the deletion, the one covering only the moved method not; the mapping follows the methods to their
	 * new locations. Failed and skipped tests are impacted, a test passing again no longer.
	 */
	@Test
	void reportsTestsImpactedByChangesAndResults() throws Exception {
		CommitDescriptor first = new CommitDescriptor(1000);
		CommitDescriptor second = new CommitDescriptor(2000);
		OffsetBasedRegion pay = new OffsetBasedRegion(0, 20);
		OffsetBasedRegion ship = new OffsetBasedRegion(21, 40);
		OffsetBasedRegion cancel = new OffsetBasedRegion(41, 60);
		MethodInfoIndex firstMethods = new MethodInfoIndex(new InMemoryStore());
		for (OffsetBasedRegion region : List.of(pay, ship, cancel)) {
			// Three methods without predecessors, all new in the first commit.
			firstMethods.setMethodInfo(FILE, region, new MethodInfo("m", 1000, 1000, "h", first, new PairList<>(), Set.of()));
		}
		TestExecutionIndex executions = new TestExecutionIndex(new InMemoryStore());
		ImpactedTestsIndex impacted = new ImpactedTestsIndex(new InMemoryStore());
		// At the first commit no coverage exists yet, so only results can impact tests: PayTest
		// and OldTest failed, FlakyTest was skipped.
		run(first, firstMethods, new MethodInfoIndex[0], new TestsToMethodsMapIndex(new InMemoryStore()),
				new TestsToMethodsMapIndex[0], executions, executed(executions, first, Map.of("PayTest",
						ETestExecutionResult.FAILURE, "FlakyTest", ETestExecutionResult.SKIPPED, "OldTest",
						ETestExecutionResult.FAILURE)), impacted);

		// the coverage of the first commit, as the testwise coverage synchronizer appends it
		SetMap<PartitionAndTest, String> coverage = new SetMap<>();
		// Coverage is keyed by the first commit's method info keys.
		coverage.add(test("PayTest"), key(pay));
		coverage.add(test("ShipTest"), key(ship));
		coverage.add(test("CancelTest"), key(cancel));
		TestsToMethodsMapIndex firstMap = new TestsToMethodsMapIndex(new InMemoryStore());
		TestsToMethodsMapIndex secondMap = new TestsToMethodsMapIndex(new InMemoryStore());
		// Both maps start with the first commit's coverage at 1000: the first serves as parent,
		// the second is rewritten to the second commit's locations.
		for (TestsToMethodsMapIndex map : List.of(firstMap, secondMap)) {
			map.addPartition(UNIT);
			map.appendCoverageInfos(1000, coverage);
		}

		MethodInfoIndex secondMethods = new MethodInfoIndex(new InMemoryStore());
		OffsetBasedRegion changedPay = new OffsetBasedRegion(0, 25);
		OffsetBasedRegion movedShip = new OffsetBasedRegion(26, 45);
		// Pay is changed: region 0-25, second timestamp 2000 and a new hash.
		secondMethods.setMethodInfo(FILE, changedPay,
				new MethodInfo("pay", 1000, 2000, "h2", second, PairList.from(first, key(pay)), Set.of()));
		// Ship only moves by 5 offsets with the same hash and timestamps, which is no code change.
		secondMethods.setMethodInfo(FILE, movedShip,
				new MethodInfo("ship", 1000, 1000, "h", second, PairList.from(first, key(ship)), Set.of()));
		// Cancel is missing here, so it is deleted; OldTest now passes and NewTest ends in an
		// error.
		run(second, secondMethods, new MethodInfoIndex[] { firstMethods }, secondMap,
				new TestsToMethodsMapIndex[] { firstMap }, executions, executed(executions, second,
						Map.of("OldTest", ETestExecutionResult.PASSED, "NewTest", ETestExecutionResult.ERROR)),
				impacted);

		assertThat(secondMap.getTestsCoveringMethod(new MethodLocation(FILE, changedPay))).containsExactly(test("PayTest"));
		assertThat(secondMap.getTestsCoveringMethod(new MethodLocation(FILE, movedShip))).containsExactly(test("ShipTest"));
		// Pay's old location has no entry at all, not an empty one.
		assertThat(secondMap.getTestsCoveringMethod(new MethodLocation(FILE, pay))).isNull();
		// CancelTest covers nothing once its method is deleted; results follow the order of the
		// requested tests.
		assertThat(secondMap.getMethodsCoveredBy(List.of(test("PayTest"), test("ShipTest"), test("CancelTest"))))
				.containsExactly(Set.of(key(changedPay)), Set.of(key(movedShip)), Set.of());

		Map<PartitionAndTest, ImpactReason> reasons = impacted.getAllImpactedTests();
		// ShipTest covers only the moved method and OldTest passes again, so neither is impacted.
		assertThat(reasons).containsOnlyKeys(test("PayTest"), test("FlakyTest"), test("CancelTest"), test("NewTest"));
		ImpactReason payReason = reasons.get(test("PayTest"));
		assertThat(payReason.isFailReason()).isTrue();
		// Changes after the given time count: 2000 is after 1500 but not after 2000.
		assertThat(payReason.getChangedMethodLocations(1500)).containsExactly(new MethodLocation(FILE, changedPay));
		assertThat(payReason.getChangedMethodLocations(2000)).isEmpty();
		ImpactReason cancelReason = reasons.get(test("CancelTest"));
		// CancelTest never ran, so its only reason is the deletion, which has no changed location
		// left.
		assertThat(cancelReason.isFailReason() || cancelReason.isSkipReason()).isFalse();
		assertThat(cancelReason.isCodeChangeReasonAfter(1500)).isTrue();
		assertThat(cancelReason.isCodeChangeReasonAfter(2000)).isFalse();
		assertThat(cancelReason.getChangedMethodLocations(1500)).isEmpty();
		// A skip is a reason of its own, not a failure.
		assertThat(reasons.get(test("FlakyTest")).isSkipReason()).isTrue();
		assertThat(reasons.get(test("FlakyTest")).isFailReason()).isFalse();
		// An error counts as a failure reason.
		assertThat(reasons.get(test("NewTest")).isFailReason()).isTrue();
	}

	/** Stores executions of the tests with the given results at the commit and returns the delta of the index. */
	private static KeyDelta executed(TestExecutionIndex executions, CommitDescriptor commit,
			Map<String, ETestExecutionResult> results) throws Exception {
		PairList<UniformPath, TestExecutionWithPartition> values = new PairList<>();
		// Path and builder both come from test(name), so stored executions match the tests the
		// coverage names.
		results.forEach((name, result) -> values.add(test(name).getUniformPath(), new TestExecutionWithPartition(
				TestExecution.Builder.fromUniformPath(test(name).getUniformPathAsString()).setResult(result).build(), UNIT, commit, List.of())));
		executions.setTestsForUniformPaths(values);
		// Delta keys carry the UNIT partition, as the executions are stored.
		return KeyDelta.fromStrings(
				values.getFirstList().stream().map(path -> PartitionIndexBase.makeKey(UNIT, path)).toList(), List.of());
	}

	/** Runs the synchronizer for the commit whose method infos of the file changed, which must succeed. */
	private void run(CommitDescriptor commit, MethodInfoIndex methods, MethodInfoIndex[] parentMethods,
			TestsToMethodsMapIndex map, TestsToMethodsMapIndex[] parentMaps, TestExecutionIndex executions,
			KeyDelta executionDelta, ImpactedTestsIndex impacted) throws Exception {
		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("commit.value", commit);
		parameters.add(MethodInfoIndex.INDEX_NAME + ".r-index", methods);
		parameters.add(MethodInfoIndex.INDEX_NAME + ".r-all-parent-indexes", parentMethods);
		parameters.add(MethodInfoIndex.INDEX_NAME + ".delta", KeyDelta.fromStrings(List.of(FILE), List.of()));
		parameters.add(TestsToMethodsMapIndex.INDEX_NAME + ".rw-index", map);
		parameters.add(TestsToMethodsMapIndex.INDEX_NAME + ".r-all-parent-indexes", parentMaps);
		parameters.add(TestExecutionIndex.INDEX_NAME + ".r-index", executions);
		parameters.add(TestExecutionIndex.INDEX_NAME + ".delta", executionDelta);
		parameters.add(ImpactedTestsIndex.INDEX_NAME + ".rw-index", impacted);
		assertThat(ProcessorRun.run(TestImpactSynchronizer.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
	}

	/** Returns the test of the partition with the given name. */
	private static PartitionAndTest test(String name) {
		// The same path serves executions, coverage and impact, so all refer to one test.
		return new PartitionAndTest(UNIT, "-test-execution-/tests/" + name);
	}

	/** Returns the method info index key of the method of the file at the region. */
	private static String key(OffsetBasedRegion region) {
		return MethodInfoIndex.makeKeyFromPathAndRegion(FILE, region);
	}
}
