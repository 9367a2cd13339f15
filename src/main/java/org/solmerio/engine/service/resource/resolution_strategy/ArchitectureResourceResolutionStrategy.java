package org.solmerio.engine.service.resource.resolution_strategy;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Resource resolution strategy providing the dir system view of the index for resolving architecture resources. */
public class ArchitectureResourceResolutionStrategy extends IndexResourceResolutionStrategyBase {

	/** System providing access to the project indexes. */
	private final ProjectStorageSystem projectStorageSystem;

	/** Constructor */
	public ArchitectureResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem) {
		// The storage system is kept and the index is opened again on every request, so each call
		// reads with its own history access option.
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		// Both the architecture and the code strategy open the same "dir" index; they differ only
		// in what the code strategy filters out of its results.
		return projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);
	}

}
