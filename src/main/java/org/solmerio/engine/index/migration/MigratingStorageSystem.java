package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Transparently wraps a store system for migration purposes. When opening a store this system will check whether
 * migration is required to provide consistent access across the current storage system version.
 *
 * Migrators are added to the class via the constructor. Batch migrations are run after the stores have been written;
 * these are moved to temporary stores such that migrations can operate on a storage level.
 *
 */
public class MigratingStorageSystem implements IStorageSystem {

	/** The stores that are migrated in a batch. */
	private final List<BatchMigratingStore> batchMigratingStores = new ArrayList<>();

	/** The MultiStoreMigratingStorageSystems to be used by stores that require these. */
	private final Map<String, MultiStoreMigratingStorageSystem> multiStoreMigratingStorageSystemByName = new HashMap<>();

	/** The registered {@link IStorageMigrator}s. */
	private final Map<String, IStorageMigrator> storageMigrators;

	/**
	 * The one single general migrator applied to all stores. May be null.
	 */
	private final IPointwiseStorageMigrator generalMigrator;

	/** The factory for temporary stores used for batch migrations. */
	private final IFactory<IStore, StorageException> tempStoreFactory;

	/** The underlying store system - the store that is wrapped. */
	private final IStorageSystem targetStorageSystem;

	/** The index schema used. */
	private final IndexSchema schema;

	/**
	 * Constructor. The {@link IStorageMigrator}s need to be passed as a map of migrators by their corresponding store
	 * name. All migrators must have the given storage system version.
	 */
	protected MigratingStorageSystem(EStorageSystemVersion storageSystemVersion, IStorageSystem targetStorageSystem,
			IndexSchema schema, IFactory<IStore, StorageException> tempStoreFactory,
			Map<String, IStorageMigrator> storageMigrators,
			IPointwiseStorageMigrator generalMigrator) {
		this.targetStorageSystem = targetStorageSystem;
		this.generalMigrator = generalMigrator;
		this.tempStoreFactory = tempStoreFactory;
		this.storageMigrators = storageMigrators;
		this.schema = schema;

		// The general migrator is optional. When present, it must belong to the same version as
		// every store migrator, so one system applies exactly one version step.
		if (generalMigrator != null) {
			CCSMAssert.isTrue(generalMigrator.getVersion() == storageSystemVersion,
					() -> "Storage system version of general migrator " + generalMigrator.getVersion()
							+ " and storage system version of the migrating storage system "
							+ storageSystemVersion + " must match ");
		}
		// Version mismatches are caught here in the constructor, not later when a store is opened.
		storageMigrators.values().forEach(storageMigrator -> CCSMAssert
				.isTrue(storageMigrator.getVersion() == storageSystemVersion,
						() -> "Storage system version of storage migrator "
								+ storageMigrator.getVersion()
								+ " and storage system version of the migrating storage system "
								+ storageSystemVersion + " must match "));
	}

	/**
	 * Runs all batch migrations of the stores opened via this system, first the single store ones, then the multi
	 * store ones.
	 */
	public void batchMigrate() throws StorageException {
		// Single-store batch migrations always run before multi-store ones.
		for (BatchMigratingStore batchMigratingStore : batchMigratingStores) {
			batchMigratingStore.batchMigrate();
		}

		for (MultiStoreMigratingStorageSystem storageSystem : new LinkedHashSet<>(
				multiStoreMigratingStorageSystemByName.values())) {
			storageSystem.batchMigrate();
		}
	}

	/**
	 * {@inheritDoc}. If available, the store is wrapped into a migrating store which can intercept write
	 * operations. Batched operations require any changes to be stored in an additional temporary store.
	 */
	@Override
	public IStore openStore(String name) throws StorageException {
		IStorageMigrator storageMigrator = storageMigrators.get(name);

		IStore migratedStore;

		// A store with no registered migrator gives null here, and since null is not an instance
		// of any type it falls through to the simple path.
		if (storageMigrator instanceof IMultiStoreMigrator) {
			migratedStore = getMultiStoreMigratingStore(name, (IMultiStoreMigrator) storageMigrator);
		} else {
			migratedStore = getSimpleMigratingStore(name, storageMigrator);
		}

		// The general migrator wraps outermost, so it sees each write before any store-specific
		// migrator does.
		if (generalMigrator != null) {
			// add pointwise migration to the front of the chain
			migratedStore = new PointwiseMigratingStore(migratedStore, generalMigrator);
		}
		return migratedStore;
	}

	/** Returns a store of a MultiStoreMigratingStorageSystem, creating the system if needed. */
	private IStore getMultiStoreMigratingStore(String storeName, IMultiStoreMigrator multiStoreMigrator)
			throws StorageException {
		MultiStoreMigratingStorageSystem storageSystem = multiStoreMigratingStorageSystemByName.get(storeName);
		// One system is registered under every input store name of the migrator, so opening any of
		// those stores reuses the same temporary stores. A storeName outside the input names makes
		// openStore throw.
		if (storageSystem == null) {
			storageSystem = new MultiStoreMigratingStorageSystem(multiStoreMigrator, targetStorageSystem,
					tempStoreFactory);
			for (String inputStoreName : multiStoreMigrator.getInputStoreNames()) {
				multiStoreMigratingStorageSystemByName.put(inputStoreName, storageSystem);
			}
		}

		return storageSystem.openStore(storeName);
	}

	/** Returns a migrating store. Does not handle multistores. */
	private IStore getSimpleMigratingStore(String name, IStorageMigrator storageMigrator) throws StorageException {
		// For batch migrators the real store is opened here but used only as the copy destination.
		IStore migratedStore = targetStorageSystem.openStore(name);

		if (storageMigrator instanceof IPointwiseStorageMigrator) {
			// wrap the store so that each written pair is migrated
			migratedStore = new PointwiseMigratingStore(migratedStore, (IPointwiseStorageMigrator) storageMigrator);
		} else if (storageMigrator instanceof IBatchStorageMigrator) {
			BatchMigratingStore batchMigratingStore = new BatchMigratingStore(tempStoreFactory,
					migratedStore, name, schema, (IBatchStorageMigrator) storageMigrator);
			// Registration is what makes batchMigrate process this store later. Until then, writes
			// stay in temporary stores.
			batchMigratingStores.add(batchMigratingStore);
			migratedStore = batchMigratingStore;
		}

		return migratedStore;
	}

	/** Throws an exception. */
	@Override
	public void removeStore(String storeName) {
		throw new UnsupportedOperationException();
	}

	/** Throws an exception (can't close the wrapped storage system) */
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
