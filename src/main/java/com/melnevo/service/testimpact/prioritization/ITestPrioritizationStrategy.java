package com.melnevo.service.testimpact.prioritization;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Common interface which all different combinations of prioritization strategies used to prioritize tests must
 * implement.
 */
public interface ITestPrioritizationStrategy {

	/**
	 * Orders the given {@code relevantTests} by a strategy-specific order and returns a new list with the tests
	 * in the calculated order with the elements which should be executed first at the beginning of the list.
	 * <p>
	 * The implementation of this method may assume that the given list of {@code relevantTests} contains at least two
	 * elements.
	 *
	 * @param changedMethods All methods changed and thus covered by the tests.
	 */
	<T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests,
															   List<MethodLocation> changedMethods);

	/**
	 * Orders the given {@code relevantTests} by a strategy-specific order and returns a new list with the tests
	 * in the calculated order with the elements which should be executed first at the beginning of the list.
	 *
	 * @param changedMethods All methods changed and thus covered by the tests.
	 */
	default <T extends IPrioritizableTests> List<T> orderTests(Collection<T> relevantTests,
															   List<MethodLocation> changedMethods) {
		// Empty and single-element inputs are returned as a new list without calling the strategy,
		// which is what lets orderMultipleTests assume at least two elements.
		if (relevantTests.size() <= 1) {
			return new ArrayList<>(relevantTests);
		}
		// Implementations must return a new list here too, since callers of orderTests receive a
		// fresh list on the short path.
		return orderMultipleTests(relevantTests, changedMethods);
	}

	/**
	 * Loads any additional data needed by this strategy into the given tests.
	 *
	 * @param currentTests All tests for which additional data should be loaded.
	 */
	void loadFurtherData(PreprocessingStepManager preprocessingStepProcessor, Set<PrioritizableTest> currentTests)
			throws StorageException;
}
