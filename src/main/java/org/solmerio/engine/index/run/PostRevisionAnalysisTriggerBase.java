package org.solmerio.engine.index.run;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base class for privileged triggers that open indexes and stores in the
 * project of the current job and are executed after nearly all other
 * triggers.
 */
public abstract class PostRevisionAnalysisTriggerBase extends PrivilegedTriggerBase {

	/**
	 * Opens the given index in the project of the current job.
	 */
	protected <T extends IProjectIndex> T openIndexInProject(
			Class<T> indexClass) throws StorageException {
		return openIndexInProject(indexClass, null);
	}

	/**
	 * Opens the given index in the project of the current job using the given
	 * history access option.
	 */
	protected <T extends IProjectIndex> T openIndexInProject(
			Class<T> indexClass, HistoryAccessOption historyAccessOption)
					throws StorageException {
		// A new project storage system wrapper is opened for every index request, based on the
		// current job's project name.
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystemProvider
						.openStorageSystem(jobDescriptor.getProjectName()));

		return projectStorageSystem.openProjectIndex(indexClass,
				historyAccessOption);
	}

	/** Opens a raw store in the project of the current job. */
	protected <T extends IStorageIndex> IStore openRawStoreInProject(
			String storeName, Class<T> indexClass) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystemProvider
						.openStorageSystem(jobDescriptor.getProjectName()));
		// The project storage system itself is passed along when opening the store.
		return projectStorageSystem.openStoreChecked(storeName, indexClass,
				projectStorageSystem, true, null);
	}

	/** {@inheritDoc} */
	@Override
	public final int getExecutionOrderIndex() {
		// Leaves a small margin below Integer.MAX_VALUE so a few triggers can still be ordered
		// after these ones.
		return Integer.MAX_VALUE - 2;
	}

	/**
	 * Jobs of this trigger are not preserved in case of a rollback.
	 * {@inheritDoc}
	 */
	@Override
	public boolean preserveInCaseOfRollback() {
		// Jobs of these triggers are always discarded on rollback.
		return false;
	}

}
