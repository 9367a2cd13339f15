/*
 * Supplies the index that the shared index-based resolution base reads for non-code resources, by
 * opening the project's process artifact directory index under the name "process-dir" for the
 * history access option it is given.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Resolves information for non-code resources.
 */
public class NonCodeResourceResolutionStrategy extends IndexResourceResolutionStrategyBase {

	/**
	 * Storage system from which every openIndex call opens the index.
	 */
	private final ProjectStorageSystem projectStorageSystem;

	/**
	 * Method constructor.
	 */
	public NonCodeResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		// A new open is made on each call, and the history access option is passed through
		// unchanged.
		return projectStorageSystem.openProjectIndex(
				ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE, 
				"process-dir", 
				historyAccessOption);
	}

}
