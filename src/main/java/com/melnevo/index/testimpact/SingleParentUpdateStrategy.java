package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Updates test impact indices with a single parent test-to-method (T2M) mapping.
 * <p>
 * Only the tests covering affected parent method locations are updated, with their methods mapped to the method
 * locations of the child revision.
 */
class SingleParentUpdateStrategy extends TestsToMethodsMappingUpdateStrategyBase {

	private final TestsToMethodsMapIndex parentTestsToMethodsMapIndex;
	private MethodLocationMapper methodLocationMapper;

	/**
	 * @param methodInfoIndex              The index associated with the main index to be updated. Used to convert
	 *                                     between method signatures and method locations, i.e. classFile:lineEnd.
	 * @param methodInfoIndexDelta         The delta of the {@code methodInfoIndex}.
	 * @param parentTestsToMethodsMapIndex The parent tests to methods mapping index
	 * @param methodLocationMapper         The relation between parent and child method locations.
	 */
	SingleParentUpdateStrategy(MethodInfoIndex methodInfoIndex, KeyDelta methodInfoIndexDelta,
							   TestsToMethodsMapIndex parentTestsToMethodsMapIndex, MethodLocationMapper methodLocationMapper) {
		super(methodInfoIndex, methodInfoIndexDelta);
		this.parentTestsToMethodsMapIndex = parentTestsToMethodsMapIndex;
		this.methodLocationMapper = methodLocationMapper;
	}

	/**
	 * Updates the given testsToMethodsMapIndex based on the {@code parentTestsToMethodsMapIndex} and the method
	 * location mapper.
	 */
	@Override
	void update(TestsToMethodsMapIndex testsToMethodsMapIndex) throws StorageException {
		// Copied into a list because its order must line up with the test lists returned for it,
		// which are passed on to getUpdatedMethodToTestsMapping.
		List<String> affectedParentMethodLocations =
				new ArrayList<>(methodLocationMapper.getAffectedParentMethodLocations());

		List<ArrayList<PartitionAndTest>> testsCoveringAffectedMethods =
				parentTestsToMethodsMapIndex.getTestsCoveringMethods(affectedParentMethodLocations);

		Map<PartitionAndTest, MethodSet> updatedTestToMethods =
				getUpdatedTestToMethodsMapping(methodLocationMapper, testsCoveringAffectedMethods);

		Map<String, String> methodLocationKeysToMove =
				methodLocationMapper.getMethodLocationsChangedFromParentToChildRevision();

		SetMap<String, PartitionAndTest> updatedMethodsToTests =
				getUpdatedMethodToTestsMapping(affectedParentMethodLocations, testsCoveringAffectedMethods,
						methodLocationKeysToMove);

		// Method locations that no longer exist in the child revision are passed as deletions, so
		// their entries are removed rather than remapped.
		testsToMethodsMapIndex.storeTestsToMethodsMapIndexUpdate(new TestsToMethodsMapIndexUpdate(updatedMethodsToTests,
				new ArrayList<>(methodLocationMapper.getNoLongerExistingMethodLocationsInChildRevision()),
				updatedTestToMethods));
	}

	/**
	 * Returns all tests whose covered methods changed when adjusted via the given method location mapper, with their
	 * adjusted methods.
	 */
	private Map<PartitionAndTest, MethodSet> getUpdatedTestToMethodsMapping(MethodLocationMapper methodLocationMapper,
																			List<ArrayList<PartitionAndTest>> testsCoveringAffectedMethods) throws StorageException {
		// Nulls stand for parent locations that no test covers. distinct() loads each test's
		// method set only once, even when it covers several affected methods.
		List<PartitionAndTest> affectedTests =
				testsCoveringAffectedMethods.stream().filter(Objects::nonNull).flatMap(Collection::stream).distinct().collect(Collectors.toList());

		List<MethodSet> affectedMethodsCoveredByTests =
				parentTestsToMethodsMapIndex.getMethodSetsCoveredBy(affectedTests);

		Map<PartitionAndTest, MethodSet> updatedTestToMethods = new HashMap<>();
		CollectionUtils.forEach(affectedTests, affectedMethodsCoveredByTests, (test, coveredMethods) -> {
			if (coveredMethods == null) {
				return;
			}
			// Only tests whose method set changed after mapping are stored. Tests that mapped to
			// the same locations are left as they are in the index.
			boolean hadChanges = coveredMethods.transform(methodLocationMapper::mapParentToChildMethodLocation);
			if (hadChanges) {
				updatedTestToMethods.put(test, coveredMethods);
			}
		});
		return updatedTestToMethods;
	}

	/**
	 * Returns a mapping from the child method locations of moved parent method locations to the tests covering the
	 * parent method locations. A {@link SetMap} is used to also catch multiple assignments for a child revision
	 * method location.
	 */
	private static SetMap<String, PartitionAndTest> getUpdatedMethodToTestsMapping(List<String> affectedParentMethods,
																				   List<ArrayList<PartitionAndTest>> testsCoveringAffectedMethods,
																				   Map<String, String> methodLocationKeysToMove) {
		SetMap<String, PartitionAndTest> updatedMethodsToTests = new SetMap<>();
		CollectionUtils.forEach(affectedParentMethods, testsCoveringAffectedMethods,
				(affectedParentMethod, testsCoveringAffectedMethod) -> {
					if (testsCoveringAffectedMethod == null) {
						return;
					}
					// Affected locations absent from the move map get no new entry here. Deletions
					// are handled separately in update().
					if (methodLocationKeysToMove.containsKey(affectedParentMethod)) {
						updatedMethodsToTests.addAll(methodLocationKeysToMove.get(affectedParentMethod),
								testsCoveringAffectedMethod);
					}
				});
		return updatedMethodsToTests;
	}

}
