package org.solmerio.engine.index.migration;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Migrator that allows migration across multiple stores.
 * 
 */
@SuppressWarnings("restriction")
public interface IMultiStoreMigrator extends IStorageMigrator {

	/** Returns a set of names of all stores read in the migration. */
	Set<String> getInputStoreNames();

	/** Returns a set of names of all stores written in the migration. */
	Set<String> getOutputStoreNames();

	/** Migrates from source to target stores. */
	void migrate(Map<String, IStore> inputStores, Map<String, IStore> outputStores) throws StorageException;

}
