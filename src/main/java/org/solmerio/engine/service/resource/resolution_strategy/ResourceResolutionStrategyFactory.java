/*
 * Picks the resolution strategy for a uniform path by switching on its type, creating a new
 * strategy bound to the given storage system on every call. Three test-related types share one
 * test strategy, and issue items also receive the path type when constructed.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Construct the IResourceResolutionStrategy for the given uniformPath
 */
public class ResourceResolutionStrategyFactory {
	
	/** Construct the IResourceResolutionStrategy for the given uniformPath */
	public static IResourceResolutionStrategy getStrategy(UniformPath uniformPath, ProjectStorageSystem storageSystem) {
		// The switch expression has no default branch, so it compiles only while every enum
		// constant is covered; adding a path type means adding a case here.
		return switch (uniformPath.getType()) {
			case NON_CODE -> new NonCodeResourceResolutionStrategy(storageSystem);
			// Test implementations, test executions and execution units all resolve against the
			// same test execution directory index.
			case TEST_IMPLEMENTATION, TEST_EXECUTION, EXECUTION_UNIT -> new TestResourceResolutionStrategy(storageSystem);
			case CODE -> new CodeResourceResolutionStrategy(storageSystem);
			case ARCHITECTURE -> new ArchitectureResourceResolutionStrategy(storageSystem);
			case ISSUE_ITEM -> new IssueItemResourceResolutionStrategy(storageSystem, uniformPath.getType());
			case ISSUE_QUERY -> new IssueQueryResourceResolutionStrategy(storageSystem);
			case SPEC_ITEM -> new SpecItemResourceResolutionStrategy(storageSystem);
			case SPEC_ITEM_QUERY -> new SpecItemQueryResourceResolutionStrategy(storageSystem);
			case TEST_QUERY -> new TestQueryResourceResolutionStrategy(storageSystem);
		};
	}

}
