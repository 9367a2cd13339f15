/*
 * Holds the tests selected for prioritization and the methods to test, together with the request
 * options. It can group the selected tests by the cluster id that the request gives for each
 * available test.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.ClusteredTestDetails;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.SetMap;

class TestPrioritizationData {

	private TiaRequestOptions requestOptions;
	private final Set<PrioritizableTest> selectedTests;
	private final List<MethodLocation> methodsToTest;

	TestPrioritizationData(TiaRequestOptions requestOptions, Set<PrioritizableTest> selectedTests,
			List<MethodLocation> methodsToTest) {
		this.requestOptions = requestOptions;
		this.selectedTests = selectedTests;
		this.methodsToTest = methodsToTest;
	}

	Set<PrioritizableTest> getSelectedTests() {
		return selectedTests;
	}

	List<MethodLocation> getMethodsToTest() {
		return methodsToTest;
	}

	/**
	 * Requires that the request carries available tests, and every selected test must appear among
	 * them under its uniform path, or an assertion fails. For example, A and B in cluster "c1" and
	 * C in "c2" give {c1: {A, B}, c2: {C}}. Because each cluster is a set, a test is stored once
	 * per cluster.
	 */
	SetMap<String, PrioritizableTest> getTestClustersById() {
		SetMap<String, PrioritizableTest> testsByClusterId = new SetMap<>();
		CCSMAssert.isTrue(requestOptions.containsAvailableTests(),
				"Can only cluster tests if available tests are provided in the request.");

		for (PrioritizableTest impactedTest : selectedTests) {
			ClusteredTestDetails testDetails = requestOptions.testsAvailableForExecution
					.get(impactedTest.toUniformPath());
			CCSMAssert.isNotNull(testDetails,
					"Unexpectedly tried to cluster a test which is not part of the available tests.");
			testsByClusterId.add(testDetails.clusterId, impactedTest);
		}

		return testsByClusterId;
	}

}
