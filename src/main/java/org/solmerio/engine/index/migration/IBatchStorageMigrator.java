package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Interface for non pointwise migration. The migration allows full access to the older store. The migrated data is
 * first written into a temporary target store and only then copied into the final store.
 * 
 */
@SuppressWarnings("restriction")
public interface IBatchStorageMigrator extends IStorageMigrator {

	/** Migrates from source to target store. */
	void migrate(IStore sourceStore, IStore targetTempStore, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException;

}
