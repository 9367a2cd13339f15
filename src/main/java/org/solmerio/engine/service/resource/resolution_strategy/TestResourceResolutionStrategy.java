/*
 * Points the shared index-based resolution base at the test execution directory index, opened
 * under the name "test-execution-dir"; the factory routes test implementations, test executions
 * and execution units to this strategy.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Resolves information for test resources.
 */
public class TestResourceResolutionStrategy extends IndexResourceResolutionStrategyBase {

	private final ProjectStorageSystem projectStorageSystem;

	/**
	 * Method constructor.
	 */
	public TestResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		// Each call opens the index anew, passing the caller's history access option straight
		// through.
		return projectStorageSystem.openProjectIndex(
				TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE, 
				"test-execution-dir",
				historyAccessOption);
	}

}
