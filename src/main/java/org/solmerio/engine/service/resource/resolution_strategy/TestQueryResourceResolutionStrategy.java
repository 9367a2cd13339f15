/*
 * Adapts the shared query resolution base to test queries by naming the test query index to open
 * and the path prefix that marks test query paths.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import com.melnevo.index.tests.TestQueryIndex;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Resolves information for test queries.
 */
public class TestQueryResourceResolutionStrategy extends IssueQueryResourceResolutionStrategyBase {

	private final ProjectStorageSystem projectStorageSystem;

	/**
	 * Method constructor.
	 */
	public TestQueryResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected TestQueryIndex openIndex() throws StorageException {
		// Opened with null in place of a history access option, so the result cannot vary by
		// history; a new open is made on each call.
		return projectStorageSystem.openProjectIndex(TestQueryIndex.class, null);
	}

	@Override
	protected String getPathPrefix() {
		return TestQueryIndex.TEST_QUERY_PATH_PREFIX;
	}

}
