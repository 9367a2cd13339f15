package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Updates a tests-to-methods mapping index by merging the tests-to-methods mappings of multiple parent revisions,
 * mapped to the method locations of the child revision.
 */
class MultipleParentUpdateStrategy extends TestsToMethodsMappingUpdateStrategyBase {

	/**
	 * Indexed in parallel with methodLocationMappers: the mapper at position i translates the
	 * locations of the parent index at position i, so both must have the same length and order.
	 */
	private final TestsToMethodsMapIndex[] parentTestsToMethodsMapIndices;

	private final List<MethodLocationMapper> methodLocationMappers;

	/**
	 * Child method locations whose tests must be looked up in the parents. It is filled in
	 * update() and by mergeTestToMethodsMapping(), and must be complete before
	 * mergeMethodsToTestsMapping() reads it.
	 */
	private final Set<String> methodLocationsToUpdate = new HashSet<>();
	/**
	 * Child locations that are covered only through a later parent. They are collected by
	 * mergeMethodsToTestsMapping() and checked again for existence by getDeletedMethodLocations().
	 */
	private final Set<String> potentiallyDeletedMethodLocations = new HashSet<>();

	/**
	 * @param methodInfoIndex                The index associated with the main index to be updated. Used to convert
	 *                                       between method signatures and method locations, i.e. classFile:lineEnd.
	 * @param methodInfoIndexDelta           The delta of the {@code methodInfoIndex}.
	 * @param parentTestsToMethodsMapIndices Parent tests-to-methods mapping indices.
	 * @param methodLocationMappers          One method location mapper for each parent tests-to-methods mapping index.
	 */
	MultipleParentUpdateStrategy(MethodInfoIndex methodInfoIndex, KeyDelta methodInfoIndexDelta,
								 TestsToMethodsMapIndex[] parentTestsToMethodsMapIndices, List<MethodLocationMapper> methodLocationMappers) {
		super(methodInfoIndex, methodInfoIndexDelta);
		this.parentTestsToMethodsMapIndices = parentTestsToMethodsMapIndices;
		this.methodLocationMappers = methodLocationMappers;
	}

	@Override
	void update(TestsToMethodsMapIndex testsToMethodsMapIndex) throws StorageException {
		for (MethodLocationMapper parentToChildMethodLocationMapper : methodLocationMappers) {
			methodLocationsToUpdate.addAll(parentToChildMethodLocationMapper.getChildRevisionMethodLocations());
		}

		// Runs before the methods-to-tests merge because it adds the differing methods of later
		// parents to methodLocationsToUpdate, and that merge looks up tests only for those
		// locations.
		Map<PartitionAndTest, MethodSet> updatedTestsToMethodsMapping = mergeTestToMethodsMapping();

		SetMap<String, PartitionAndTest> methodToMergedTests = mergeMethodsToTestsMapping();
		// Must follow mergeMethodsToTestsMapping(), which is what fills
		// potentiallyDeletedMethodLocations.
		List<String> deletedMethodLocations = getDeletedMethodLocations(methodToMergedTests.getKeys());
		for (String deletedMethodLocation : deletedMethodLocations) {
			methodToMergedTests.removeCollection(deletedMethodLocation);
		}
		// Deleted locations are removed from both directions of the mapping so that no test keeps
		// pointing at a method missing from the child revision.
		updatedTestsToMethodsMapping.values()
				.forEach(parentMethodSet -> parentMethodSet.removeAll(deletedMethodLocations));

		testsToMethodsMapIndex.storeTestsToMethodsMapIndexUpdate(new TestsToMethodsMapIndexUpdate(methodToMergedTests,
				deletedMethodLocations, updatedTestsToMethodsMapping));
	}

	/**
	 * Returns the method locations that no longer exist in the child revision.
	 */
	private List<String> getDeletedMethodLocations(Set<String> childRevisionMethodLocationKeys) throws StorageException {
		List<String> deletedMethodLocations = new ArrayList<>();

		// Whole files deleted in the delta: any potentially deleted method in such a file is gone
		// without further checks.
		Set<String> deletedFiles = new HashSet<>(methodInfoIndexDelta.getDeletedKeysAsStrings());
		for (String methodKey : potentiallyDeletedMethodLocations) {
			String uniformPath = MethodInfoIndex.getUniformPath(methodKey);
			if (deletedFiles.contains(uniformPath)) {
				deletedMethodLocations.add(methodKey);
			}
		}

		for (MethodLocationMapper methodLocationMapper : methodLocationMappers) {
			deletedMethodLocations.addAll(methodLocationMapper.getNoLongerExistingMethodLocationsInChildRevision());
		}

		// Files untouched by the delta may still hold stale locations from a later parent. Their
		// current methods are read from the method info index so that such stale locations can be
		// detected.
		List<String> uniformPathsOfPotentiallyDeletedMethods = getUniformPathsOfPotentiallyDeletedMethods();
		List<AssociatedMethodInfo> changedMethodInfos =
				methodInfoIndex.getAssociatedMethodInfosForExactPaths(uniformPathsOfPotentiallyDeletedMethods);
		Set<String> existingMethodsInFiles = new HashSet<>();
		for (AssociatedMethodInfo info : changedMethodInfos) {
			existingMethodsInFiles.add(info.getKey());
		}

		Set<String> changedFiles = new HashSet<>(uniformPathsOfPotentiallyDeletedMethods);

		// Only locations in those rechecked files are judged here. A location in such a file is
		// deleted when the index no longer lists it, for example path:42 when the file's methods
		// now end at 40 and 55.
		for (String method : childRevisionMethodLocationKeys) {
			String uniformPath = MethodInfoIndex.getUniformPath(method);
			if (changedFiles.contains(uniformPath) && !existingMethodsInFiles.contains(method)) {
				deletedMethodLocations.add(method);
			}
		}

		return deletedMethodLocations;
	}

	/**
	 * @return uniform paths that contain methods that were potentially removed and are not part of the known changes
	 * of the method info index delta, and therefore need to be checked
	 */
	private List<String> getUniformPathsOfPotentiallyDeletedMethods() {
		Set<String> allKeysWithKnownChanges = new HashSet<>(methodInfoIndexDelta.getAllKeysAsStrings());

		// Paths already in the delta are left out because the deleted-file check and the mappers
		// cover them. distinct() makes each file be queried only once.
		return potentiallyDeletedMethodLocations.stream().map(MethodInfoIndex::getUniformPath)
				.distinct().filter(uniformPath -> !allKeysWithKnownChanges.contains(uniformPath)).collect(Collectors.toList());
	}

	/**
	 * @return A tests-to-methods mapping whose parent entries are mapped to, and merged with the child revision's method
	 * locations. The unchanged entries are also included.
	 */
	private Map<PartitionAndTest, MethodSet> mergeTestToMethodsMapping() throws StorageException {
		Map<PartitionAndTest, MethodSet> updatedTestsToMethodsMapping = new HashMap<>();
		for (int i = 0; i < parentTestsToMethodsMapIndices.length; i++) {
			TestsToMethodsMapIndex parentTestsToMethodsMapIndex = parentTestsToMethodsMapIndices[i];
			Map<PartitionAndTest, MethodSet> methodsCoveredByTests =
					parentTestsToMethodsMapIndex.getAllTestEntries();
			MethodLocationMapper methodLocationMapper = methodLocationMappers.get(i);
			// transform changes the parent's method sets in place, so from here on they hold child
			// locations.
			methodsCoveredByTests.values()
					.forEach(parentMethodSet -> parentMethodSet.transform(methodLocationMapper::mapParentToChildMethodLocation));
			// The first parent serves as the base mapping. Each later parent is merged into it
			// test by test, and every method on which they differ is queued for a methods-to-tests
			// update.
			if (i == 0) {
				updatedTestsToMethodsMapping.putAll(methodsCoveredByTests);
			} else {
				methodsCoveredByTests.forEach((test, methods) -> {
					Collection<String> newlyInsertedMethods = updateMethodSet(updatedTestsToMethodsMapping, test
							, methods);
					methodLocationsToUpdate.addAll(newlyInsertedMethods);
				});
			}
		}
		return updatedTestsToMethodsMapping;
	}


	/**
	 * Updates the methods covered by a test in the provided updatedTestsToMethodsMapping map.
	 *
	 * @return the differences between the previous and the given method set of the test.
	 */
	private static Collection<String> updateMethodSet(Map<PartitionAndTest, MethodSet> updatedTestsToMethodsMapping,
													  PartitionAndTest test, MethodSet methodSet) {
		if (!updatedTestsToMethodsMapping.containsKey(test)) {
			updatedTestsToMethodsMapping.put(test, methodSet);
			// return all the methods of the new method set, because the test previously wasn't known at all so all
			// methods are new and need to be updated
			return methodSet.getMethodKeys();
		}
		MethodSet updatedMethodSet = updatedTestsToMethodsMapping.get(test);
		// A method that appears in only one of the two sets has coverage that depends on the
		// parent, so it is returned for re-lookup. Methods present in both are already consistent.
		// When the sets are equal, nothing is written.
		Set<String> symmetricDifference = MethodSet.getSymmetricDifference(updatedMethodSet, methodSet);
		if (!symmetricDifference.isEmpty()) {
			updatedTestsToMethodsMapping.put(test, MethodSet.merge(updatedMethodSet, methodSet));
		}
		return symmetricDifference;
	}

	/**
	 * @return A methods-to-tests mapping whose parent entries are mapped to, and merged with the child revision's
	 * method locations.
	 */
	private SetMap<String, PartitionAndTest> mergeMethodsToTestsMapping() throws StorageException {
		SetMap<String, PartitionAndTest> newMethodToMergedTests = new SetMap<>();
		for (int i = 0; i < parentTestsToMethodsMapIndices.length; i++) {
			MethodLocationMapper methodLocationMapper = methodLocationMappers.get(i);
			List<String> methodsToUpdate = new ArrayList<>();
			List<String> parentMethodsToBeUpdated = new ArrayList<>();
			// Child locations with no counterpart in this parent are skipped, so this parent adds
			// no tests for them.
			methodLocationsToUpdate.forEach(methodLocation -> methodLocationMapper.mapChildToParentMethodLocation(methodLocation)
					.ifPresent(parentMethodLocation -> {
						methodsToUpdate.add(methodLocation);
						parentMethodsToBeUpdated.add(parentMethodLocation);
					}));
			List<ArrayList<PartitionAndTest>> testLists =
					parentTestsToMethodsMapIndices[i].getTestsCoveringMethods(parentMethodsToBeUpdated);
			boolean isFirstParentRound = i == 0;
			// methodsToUpdate and testLists are aligned by index. A null entry means the parent
			// index has no tests for that location.
			CollectionUtils.forEach(methodsToUpdate, testLists, (method, entry) -> {
				if (entry == null) {
					return;
				}
				// a method location that is only covered via a later parent and not via an earlier one may have been
				// moved or deleted in the child revision and is checked again later
				if (!isFirstParentRound && !newMethodToMergedTests.getKeys().contains(method)) {
					potentiallyDeletedMethodLocations.add(method);
				}
				newMethodToMergedTests.addAll(method, entry);
			});
		}

		return newMethodToMergedTests;
	}

}
