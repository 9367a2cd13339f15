package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * An update of a {@link TestsToMethodsMapIndex}: the new covering tests of method locations, the method locations
 * whose entries are removed, and the new covered method locations of tests.
 */
class TestsToMethodsMapIndexUpdate {

	/** The covering tests to store for each method location. */
	final SetMap<String, PartitionAndTest> methodLocationToTests;

	/** The method locations whose method-to-tests entries are removed (before the new ones are stored). */
	final List<String> deletedMethodLocations;

	/** The covered method locations to store for each test. */
	final Map<PartitionAndTest, MethodSet> testToMethodLocations;

	/** Constructor. */
	TestsToMethodsMapIndexUpdate(SetMap<String, PartitionAndTest> methodLocationToTests,
			List<String> deletedMethodLocations, Map<PartitionAndTest, MethodSet> testToMethodLocations) {
		this.methodLocationToTests = methodLocationToTests;
		this.deletedMethodLocations = new ArrayList<>(deletedMethodLocations);
		this.testToMethodLocations = new HashMap<>(testToMethodLocations);
	}
}
