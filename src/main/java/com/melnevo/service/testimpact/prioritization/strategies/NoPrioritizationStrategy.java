package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the tests in the order in which they are passed in.
 */
public class NoPrioritizationStrategy extends TestPrioritizationStrategyBase {

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests,
																	  List<MethodLocation> methodsToTest) {
		// A copy in the collection's iteration order, which is only meaningful for ordered
		// collections.
		return new ArrayList<>(relevantTests);
	}

}
