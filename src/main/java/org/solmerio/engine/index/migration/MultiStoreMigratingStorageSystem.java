package org.solmerio.engine.index.migration;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Storage system for migrating multiple stores at the same time. Opening a store returns a temporary input store.
 * On {@link #batchMigrate()} the multi store migrator is run on the temporary stores and the output stores are copied
 * into the target storage system.
 * 
 */
public class MultiStoreMigratingStorageSystem implements IStorageSystem {

	/** The multi store migrator used for migration. */
	private final IMultiStoreMigrator multiStoreMigrator;

	/** The actual store system. */
	private final IStorageSystem targetStorageSystem;

	/** A map from input store name to temporary store. */
	private final Map<String, IStore> temporaryInputStores;

	/** A map from output store name to temporary store. */
	private final Map<String, IStore> temporaryOutputStores;

	/**
	 * Creates a MultiStoreMigratingStorageSystem to be used to migrate the stores provided by a
	 * {@link IMultiStoreMigrator}.
	 * 
	 * @param multiStoreMigrator
	 *            migrator to be used.
	 * @param targetStorageSystem
	 *            The actual store system to be used.
	 * @param tempStoreFactory
	 *            A factory to create temporary stores.
	 */
	public MultiStoreMigratingStorageSystem(IMultiStoreMigrator multiStoreMigrator,
			IStorageSystem targetStorageSystem,
			IFactory<IStore, StorageException> tempStoreFactory) throws StorageException {
		this.multiStoreMigrator = multiStoreMigrator;
		this.targetStorageSystem = targetStorageSystem;

		temporaryInputStores = new HashMap<>();
		temporaryOutputStores = new HashMap<>();

		// Temporary stores are created up front, one per name. A name that is both input and
		// output gets two distinct stores.
		for (String storeName : multiStoreMigrator.getInputStoreNames()) {
			temporaryInputStores.put(storeName, tempStoreFactory.create());
		}
		for (String storeName : this.multiStoreMigrator.getOutputStoreNames()) {
			temporaryOutputStores.put(storeName, tempStoreFactory.create());
		}
	}

	/** Runs the migration. The results are stored via the target storage system. */
	public void batchMigrate() throws StorageException {
		// The migrator reads and writes only temporary stores, so the target system is untouched
		// until the copy below.
		multiStoreMigrator.migrate(temporaryInputStores, temporaryOutputStores);
		// Only output stores are copied. Data in input stores never reaches the target system.
		for (String storeName : multiStoreMigrator.getOutputStoreNames()) {
			// Target stores are opened only here, at copy time.
			StorageUtils.copyStore(temporaryOutputStores.get(storeName), targetStorageSystem.openStore(storeName));
		}
	}

	/**
	 * Returns a temporary input store, that together with all connected stores will be migrated in a batch migration.
	 */
	@Override
	public IStore openStore(String name) throws StorageException {
		// Only input store names can be opened. Output store names throw as well.
		if (!temporaryInputStores.containsKey(name)) {
			throw new StorageException("Unknown store: " + name);
		}
		return temporaryInputStores.get(name);
	}

	/** Throws an unsupported operation Exception */
	@Override
	public void removeStore(String storeName) {
		throw new UnsupportedOperationException();
	}

	/** Throws an unsupported operation Exception */
	@Override
	public void close() {
		throw new UnsupportedOperationException();
	}

	/** Returns the id of the target storage system, whose stores this storage system migrates. */
	@Override
	public int getStorageSystemId() {
		return targetStorageSystem.getStorageSystemId();
	}
}
