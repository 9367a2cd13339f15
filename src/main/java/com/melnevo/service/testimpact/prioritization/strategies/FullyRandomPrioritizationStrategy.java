/*
 * Orders the given tests by a uniform random shuffle and ignores the methods to test.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FullyRandomPrioritizationStrategy extends TestPrioritizationStrategyBase {

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests,
																	  List<MethodLocation> methodsToTest) {
		// Copying into a new list means the shuffle never reorders the caller's collection.
		List<T> result = new ArrayList<>(relevantTests);
		Collections.shuffle(result);
		return result;
	}

}
