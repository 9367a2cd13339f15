/*
 * Rebuilds the links between test executions and test implementations after coverage, test-path or
 * implementation changes. execute first finds executions whose implementation was deleted, then
 * resolves an implementation for those and for every added or changed execution, trying the
 * preloaded path lookup and, where present, the execution's test locations. The results are
 * written twice: into TestLinksIndex, and as a reverse implementation-to-executions mapping into
 * the state index. That state index is read to find executions of deleted implementations and
 * changed implementations that have no executions, so the order of writes in execute matters.
 */
package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;
import com.melnevo.index.tests.extractor.TestPathLookupIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.path_lookup.PreloadedMatchingPathsLookup;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestImplementationPathToExecutionPathIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * For an updated coverage, test-to-test path mappings, or test definitions and their locations, a new linkage between
 * test-execution and test-implementations need to be calculated and stored.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestLinksSynchronizer extends AnalysisStepBase {

	/** Gives us the changes / deletions in test implementations to account for */
	@DeltaSource(TestImplementationIndex.class)
	private KeyDelta keyDeltaTestImplementations;

	/** Gives us the changes / deletions in test executions to account for */
	@DeltaSource(TestExecutionIndex.class)
	private KeyDelta keyDeltaTestExecutions;

	/** 1. Input: The list of test executions (and their coverage) */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	/** 2. Input: The lookup for test implementation paths */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestPathLookupIndex testPathLookupIndex;

	/** 3. State-Index */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestImplementationPathToExecutionPathIndex testImplementationPathToExecutionPathIndex;

	/** 4. Output: The links between test executions and test implementations */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestLinksIndex testLinksIndex;

	/**
	 * Set at the start of every execute and read by resolveTestImplementationPath, so it is null
	 * until execute runs.
	 */
	private PreloadedMatchingPathsLookup testMatchingPathsLookup;

	@Override
	public void execute() throws StorageException {

		// Must run before the links are calculated, because path resolution reads this lookup.
		testMatchingPathsLookup = testPathLookupIndex.createPreloadedLookup();

		// Executions whose implementation was deleted need a new link, so they are resolved again
		// even if the execution itself did not change.
		Set<String> executionsForDeletedTestImplementations = testImplementationPathToExecutionPathIndex
				.getExecutionPathsForImplementationPathsFlat(keyDeltaTestImplementations.getDeletedKeysAsStrings());

		PairList<UniformPath, TestLinks> testExecutionsWithTestLinks = calculateLinksFromTestExecutionsToTestImplementations(
				executionsForDeletedTestImplementations, keyDeltaTestExecutions.getAddedOrChangedKeysAsStrings());

		Map<String, HashSet<String>> testImplementationsToExecutions = buildTestImplementationToExecutionsMapping(
				testExecutionsWithTestLinks);
		testImplementationPathToExecutionPathIndex.addTestExecutionPaths(testImplementationsToExecutions);

		updateTestLinksIndex(testExecutionsWithTestLinks);

		// Runs last; the reverse entries of deleted implementations were already read at the start
		// of execute.
		testImplementationPathToExecutionPathIndex
				.deleteTestImplementationPaths(keyDeltaTestImplementations.getDeletedKeysAsStrings());
	}

	/**
	 * Inverts the links into implementation path to execution paths. Links without a resolved
	 * implementation are skipped, so unresolved executions leave no reverse entry. Example: t1 and
	 * t2 both linked to X give {X: {t1, t2}}.
	 */
	private static @NonNull Map<String, HashSet<String>> buildTestImplementationToExecutionsMapping(
			PairList<UniformPath, TestLinks> testExecutionsWithTestLinks) {
		Map<String, HashSet<String>> testImplementationsToExecutions = new HashMap<>();
		for (Pair<UniformPath, TestLinks> testExecutionWithTestLink : testExecutionsWithTestLinks) {
			UniformPath key = testExecutionWithTestLink.getFirst();
			if (!key.isTestExecutionPath()) {
				continue;
			}

			TestLinks testLinks = testExecutionWithTestLink.getSecond();

			String testImplementation = testLinks.getTestImplementation();
			if (testImplementation == null) {
				continue;
			}

			testImplementationsToExecutions.computeIfAbsent(testImplementation, k -> new HashSet<>())
					.add(key.toString());
		}
		return testImplementationsToExecutions;
	}

	/**
	 * Order: store new links, remove deleted executions and their reverse entries, record changed
	 * implementations with no executions, then call removeTestImplementations for every
	 * implementation touched in this run.
	 */
	private void updateTestLinksIndex(PairList<UniformPath, TestLinks> testExecutionsWithTestLinks)
			throws StorageException {

		testLinksIndex.addTestExecutions(testExecutionsWithTestLinks);

		List<PartitionAndPath> deletedTestExecutionPartitionAndPaths = PartitionIndexBase
				.getPartitionAndPaths(keyDeltaTestExecutions.getDeletedKeysAsStrings());
		// The pairs returned for the removed executions are passed on so the state index drops the
		// same execution paths.
		PairList<String, String> removedTestExecutionPathsAndImplementation = testLinksIndex
				.removeTestExecutions(deletedTestExecutionPartitionAndPaths);
		testImplementationPathToExecutionPathIndex.deleteTestExecutionPaths(removedTestExecutionPathsAndImplementation);

		updateTestsWithoutExecutions();

		// Union of the deleted implementations and every non-null implementation linked in this
		// run; null results of resolution are filtered out before mapping.
		Set<String> testImplementationsTouchedByThisCommit = CollectionUtils.unionSet(keyDeltaTestImplementations.getDeletedKeysAsStrings(),
				CollectionUtils.filterAndMap(testExecutionsWithTestLinks.extractSecondList(),
						links -> links.getTestImplementation() != null, TestLinks::getTestImplementation));
		testLinksIndex.removeTestImplementations(testImplementationsTouchedByThisCommit);
	}

	/**
	 * A changed implementation with no entry (null) in the reverse mapping has no executions. For
	 * example, with changes [A, B] and lookup results [{t1}, null], only B is added.
	 */
	private void updateTestsWithoutExecutions() throws StorageException {
		List<String> changedTestImplementations = keyDeltaTestImplementations.getAddedOrChangedKeysAsStrings();
		List<String> updatedTestImplementationPathsWithoutTestExecutions = new ArrayList<>();
		List<HashSet<String>> executionsForImplementationPaths = testImplementationPathToExecutionPathIndex
				.getExecutionPathsForImplementationPaths(changedTestImplementations);
		CollectionUtils.forEach(changedTestImplementations, executionsForImplementationPaths,
				(changedTestImplementation, executionPaths) -> {
					if (executionPaths == null) {
						updatedTestImplementationPathsWithoutTestExecutions.add(changedTestImplementation);
					}
				});
		testLinksIndex.addNewTestImplementationsWithoutExecution(updatedTestImplementationPathsWithoutTestExecutions);
	}

	/**
	 * Calculates for all updated test executions the linked test implementation and the partitions they occur in.
	 *
	 * @param executionsForDeletedTestImplementations
	 *            test execution paths associated with a deleted test implementation
	 * @param addedOrChangedTestExecutions
	 *            test execution paths that have been updated
	 */
	@Nonnull
	private PairList<UniformPath, TestLinks> calculateLinksFromTestExecutionsToTestImplementations(
			Set<String> executionsForDeletedTestImplementations, List<String> addedOrChangedTestExecutions)
			throws StorageException {

		List<PartitionAndPath> testExecutionPathsUpdated = PartitionIndexBase
				.getPartitionAndPaths(addedOrChangedTestExecutions);

		// Groups by path without partition, so a test run in partitions p1 and p2 yields one entry
		// whose partition set is {p1, p2}.
		Map<UniformPath, List<PartitionAndPath>> executionsByPath = testExecutionPathsUpdated.stream()
				.collect(Collectors.groupingBy(PartitionAndPath::toUniformPath));

		Map<UniformPath, TestExecutionWithPartition> testExecutionByUniformPath = getTestExecutionByPathMap(
				testExecutionPathsUpdated, executionsForDeletedTestImplementations);

		PairList<UniformPath, TestLinks> testExecutionsWithImplementations = new PairList<>();
		// One TestLinks per distinct execution path. An execution found only through a deleted
		// implementation has no updated partitions and gets an empty partition set.
		for (Map.Entry<UniformPath, TestExecutionWithPartition> testExecution : testExecutionByUniformPath.entrySet()) {
			UniformPath testExecutionPath = testExecution.getKey();
			TestExecutionWithPartition testExecutionWithPartition = testExecution.getValue();
			// May be null when no unique implementation can be chosen; TestLinks then stores no
			// implementation.
			UniformPath testImplementationPath = resolveTestImplementationPath(testExecutionPath,
					testExecutionWithPartition);

			Set<String> partitions = CollectionUtils
					.mapToSet(executionsByPath.getOrDefault(testExecutionPath, List.of()), PartitionAndPath::getPartition);

			testExecutionsWithImplementations.add(testExecutionPath,
					new TestLinks(testImplementationPath, partitions));
		}

		return testExecutionsWithImplementations;
	}

	/**
	 * Tries to resolve the test-implementation path for the given test execution path. If not possible, returns null.
	 */
	private @Nullable UniformPath resolveTestImplementationPath(UniformPath testExecutionPath,
			@Nullable TestExecutionWithPartition testExecutionWithPartition) {
		// Throws IllegalArgumentException for a path that is not a test execution path.
		Preconditions.checkArgument(testExecutionPath.isTestExecutionPath());

		// Strips a parameter suffix first, e.g. "testFoo(int)[2]" becomes "testFoo(int)", and the
		// next step turns it into "testFoo".
		if (isParameterizedPath(testExecutionPath)) {
			String testNameWithoutParameter = StringUtils.getFirstPart(testExecutionPath.getLastSegment(), "[");
			testExecutionPath = testExecutionPath.getParent()
					.resolve(RelativeUniformPath.of(testNameWithoutParameter));
		}

		// Strips a call signature such as "(int)" from the last segment.
		if (containsCallSignature(testExecutionPath)) {
			String testNameWithoutSignature = StringUtils.getFirstPart(testExecutionPath.getLastSegment(), "(");
			testExecutionPath = testExecutionPath.getParent().resolve(RelativeUniformPath.of(testNameWithoutSignature));
		}

		String testNameSuffix = testExecutionPath.getSubPath(0).toString();
		Collection<String> bestPath = testMatchingPathsLookup.lookupAllPaths(testNameSuffix);

		// With test locations, the locations choose among the candidates. Without them, only a
		// single unambiguous candidate is accepted; zero or several give null. Executions of
		// deleted implementations carry a null execution and always take the second route.
		if (testExecutionWithPartition != null
				&& testExecutionWithPartition.getTestExecution().getTestLocations() != null) {
			return resolveTestImplementationPathWithLocations(testExecutionWithPartition, bestPath);
		} else if (bestPath.size() == 1) {
			return UniformPathCompatibilityUtil.convert(bestPath.iterator().next());
		} else {
			return null;
		}
	}

	/**
	 * Returns the first candidate path that is matched by exactly one of the test locations of the given test
	 * execution, or null if there is none.
	 */
	private static @Nullable UniformPath resolveTestImplementationPathWithLocations(
			TestExecutionWithPartition testExecutionWithPartition,
			Collection<String> bestPaths) {
		List<String> testLocations = testExecutionWithPartition.getTestExecution().getTestLocations();
		if (testLocations == null) {
			return null;
		}

		List<Pattern> testLocationPatterns = testLocations.stream()
				.map(testLocation -> AntPatternUtils.convertPattern(testLocation, true))
				.toList();

		// Candidates are tried in lookup order, and the first one matched by exactly one location
		// pattern wins. A path matched by two patterns is skipped as ambiguous.
		for (String path : bestPaths) {
			long numberOfMatchingPatterns = testLocationPatterns.stream()
					.filter(pattern -> pattern.matcher(path).find())
					.count();

			if (numberOfMatchingPatterns == 1) {
				return UniformPathCompatibilityUtil.convert(path);
			}
		}

		return null;
	}

	/**
	 * Loads the updated executions keyed by path without partition, then adds every execution of a
	 * deleted implementation with a null value.
	 */
	private Map<UniformPath, TestExecutionWithPartition> getTestExecutionByPathMap(
			List<PartitionAndPath> testExecutionPathsUpdated,
			Set<String> executionsForDeletedTestImplementations) throws StorageException {
		List<TestExecutionWithPartition> testExecutionsUpdated = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(testExecutionPathsUpdated);
		// The same test may be executed in several partitions, keep the first one
		Map<UniformPath, TestExecutionWithPartition> testExecutionByUniformPath = testExecutionsUpdated.stream()
				.collect(Collectors
						.toMap(testExecution -> testExecution.getTestExecution().toUniformPath(),
								Function.identity(), (first, second) -> first));
		// put overwrites a loaded execution with null when the same path also belonged to a
		// deleted implementation, so that path is resolved without its test locations.
		executionsForDeletedTestImplementations.stream().map(UniformPathCompatibilityUtil::convert)
				.forEach(e -> testExecutionByUniformPath.put(e, null));
		return testExecutionByUniformPath;
	}

	/**
	 * Needs "[" after at least one character; a segment that starts with "[" is not treated as
	 * parameterized, so stripping never leaves an empty name.
	 */
	private static boolean isParameterizedPath(UniformPath testExecutionPath) {
		int parameterIndex = testExecutionPath.getLastSegment().indexOf("[");
		return parameterIndex > 0;
	}

	/**
	 * Same rule for "(": it must follow at least one character.
	 */
	private static boolean containsCallSignature(UniformPath testExecutionPath) {
		int parameterIndex = testExecutionPath.getLastSegment().indexOf("(");
		return parameterIndex > 0;
	}
}
