/*
 * Orders tests randomly in two groups: impacted tests first in shuffled order, then all other
 * tests, also shuffled; methodsToTest plays no part in the order.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class RandomButImpactedFirstPrioritizationStrategy extends TestPrioritizationStrategyBase {

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests,
																	  List<MethodLocation> methodsToTest) {
		// A test is impacted if any of its selection reasons is ADDED_OR_MODIFIED_TEST or
		// COVERS_CHANGES; reasons such as PREVIOUSLY_FAILED alone leave it in the second group.
		Predicate<T> isImpacted = test -> test.getSelectionReasons().stream()
				.anyMatch(selectionReason -> selectionReason == ETestSelectionReason.ADDED_OR_MODIFIED_TEST ||
						selectionReason == ETestSelectionReason.COVERS_CHANGES);

		List<T> impactedTests = relevantTests.stream().filter(isImpacted).collect(Collectors.toList());
		Collections.shuffle(impactedTests);

		// The negated predicate puts each input element into exactly one of the two groups.
		List<T> nonImpactedTests = relevantTests.stream().filter(isImpacted.negate()).collect(Collectors.toList());
		Collections.shuffle(nonImpactedTests);

		List<T> result = new ArrayList<>();
		result.addAll(impactedTests);
		result.addAll(nonImpactedTests);
		return result;
	}

}
