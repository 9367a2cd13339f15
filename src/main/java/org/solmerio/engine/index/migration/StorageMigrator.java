package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Main entry point for storage migrations. Decorates storage systems with a
 * chain of {@link MigratingStorageSystem migrating storage systems}, one per
 * version between the source version and the current version, using the
 * {@link IStorageMigrator migrators} registered in a
 * {@link StorageMigrationRegistry}.
 */
public class StorageMigrator {

	/** Version of the first storage system being migrated. */
	private final EStorageSystemVersion sourceVersion;

	/** List of storage systems that have been turned into migrating storage systems. */
	private List<MigratingStorageSystem> migratingStorageSystems = new ArrayList<>();

	/**
	 * Creator of temporary stores used by the migrating storage systems.
	 */
	private final IFactory<IStore, StorageException> tempStoreCreator;

	/** Registry that tracks migrations and renamings. */
	private final StorageMigrationRegistry storageMigrationRegistry;

	/** Constructor. */
	public StorageMigrator(EStorageSystemVersion sourceVersion, IFactory<IStore, StorageException> tempStoreCreator,
			StorageMigrationRegistry storageMigrationRegistry) throws StorageException {

		CCSMAssert.isNotNull(sourceVersion);
		// A source equal to the current version is accepted. Then no version lies in between, and
		// no migrating layers are built.
		if (sourceVersion.ordinal() > EStorageSystemVersion.CURRENT_VERSION.ordinal()) {
			throw new StorageException("Can not migrate from a version that is newer than the current version!");
		}
		this.sourceVersion = sourceVersion;
		this.tempStoreCreator = tempStoreCreator;
		this.storageMigrationRegistry = storageMigrationRegistry;
	}

	/**
	 * Flushes batches put into batch migrations for all storage systems that
	 * have been used in this storage migrator's run, starting with the most
	 * recently created one.
	 */
	public void flushBatchMigrationsForOpenStorageSystems() throws StorageException {
		// decorate() builds layers from the current version down, so the last layer added belongs
		// to the version right after the source. Reversing makes flushing start with the oldest
		// migration step.
		List<MigratingStorageSystem> reverseCopy = CollectionUtils.reverse(migratingStorageSystems);
		for (MigratingStorageSystem migratingStore : reverseCopy) {
			migratingStore.batchMigrate();
		}
		// The list is reset so a later flush does not run the same batches again.
		migratingStorageSystems = new ArrayList<>();
	}

	/** Dummy index whose only purpose is to tell the underlying index schema that a store exists. */
	public static class DummyIndex extends IndexBase {

		/**
		 * Create the index.
		 */
		protected DummyIndex(IStore store) {
			super(store);
		}

	}

	/**
	 * Returns whether the store of the given name should be imported, i.e. it
	 * is not deleted in any version after the source version, following
	 * renamings along the way.
	 */
	public boolean shouldImportStore(String storeName) {
		// The name is followed forward version by version. Deletions are checked against the name
		// valid before that version's renaming. Example: source v1, current v3, "a" renamed to "b"
		// in v2 and "b" deleted in v3, so the result is false.
		for (int i = sourceVersion.ordinal() + 1; i <= EStorageSystemVersion.CURRENT_VERSION.ordinal(); i++) {
			EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];

			Map<String, String> storeRenames = storageMigrationRegistry.getStoreRenames(targetVersion);

			if (storageMigrationRegistry.getStoreDeletionPatterns(targetVersion).matchesAny(storeName)) {
				return false;
			}

			if (storeRenames.containsKey(storeName)) {
				storeName = storeRenames.get(storeName);
			}
		}
		return true;
	}

	/**
	 * Decorates the given storage system provider with storage systems that
	 * import accepted data and migrate it pointwise or in batches to the
	 * current storage system version.
	 */
	public SchemaAwareMigratedStorageSystemProvider decorate(IStorageSystemProvider rootStorageSystem) {
		return new SchemaAwareMigratedStorageSystemProvider(rootStorageSystem);
	}

	/**
	 * Index schema that hides deleted and renamed stores and provides dummy
	 * entries for stores needed as migrator input.
	 */
	public class MigratedIndexSchema extends IndexSchema {

		/** Version ID. */
		private static final long serialVersionUID = 1L;

		/** The underlying index schema that gets queried if no migrator produces the requested store. */
		private final IndexSchema underlyingIndexSchema;

		/** Input stores needed by migrators, for which a dummy index entry is returned. */
		private final SetMap<EStorageSystemVersion, String> neededInputStoresByVersion;

		/**
		 * Decorating constructor.
		 * 
		 * @param underlyingIndexSchema
		 *            the underlying index schema
		 * @param neededInputStoresByVersion
		 *            see {@link #neededInputStoresByVersion}
		 */
		private MigratedIndexSchema(IndexSchema underlyingIndexSchema,
				SetMap<EStorageSystemVersion, String> neededInputStoresByVersion) {
			this.underlyingIndexSchema = underlyingIndexSchema;
			this.neededInputStoresByVersion = neededInputStoresByVersion;
		}

		/** {@inheritDoc} */
		@Override
		public SchemaEntry getEntry(String indexName) {

			for (int i = sourceVersion.ordinal() + 1; i <= EStorageSystemVersion.CURRENT_VERSION.ordinal(); i++) {
				EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];

				Map<String, String> storeRenames = storageMigrationRegistry.getStoreRenames(targetVersion);

				// A name that is a rename target did not yet exist under that name in the older
				// storage, so the older storage has no entry for it.
				if (storageMigrationRegistry.getStoreDeletionPatterns(targetVersion).matchesAny(indexName)
						|| storeRenames.containsValue(indexName)) {
					// This store does not exist here
					return null;
				} else if (storeRenames.containsKey(indexName)) {
					indexName = storeRenames.get(indexName);
				}

				// Migrator inputs are given a dummy entry so the store can be opened even when the
				// underlying schema does not list it.
				if (neededInputStoresByVersion.getCollectionOrEmpty(targetVersion).contains(indexName)) {
					return new SchemaEntry(DummyIndex.class, new EStorageOption[] {});
				}
			}

			// Looked up under the name reached after applying all renamings.
			return underlyingIndexSchema.getEntry(indexName);
		}

	}

	/**
	 * Decoration of a provider of storage systems that must also vend an
	 * {@link IndexSchema}.
	 */
	public class SchemaAwareMigratedStorageSystemProvider {

		/** The underlying storage system we are decorating. */
		private final IStorageSystemProvider rootStorageSystemProvider;

		/**
		 * Value constructor.
		 * 
		 * @param rootStorageSystemProvider
		 *            see {@link #rootStorageSystemProvider}
		 */
		public SchemaAwareMigratedStorageSystemProvider(IStorageSystemProvider rootStorageSystemProvider) {
			this.rootStorageSystemProvider = rootStorageSystemProvider;
		}

		/** Opens the migrated global storage system. */
		public SchemaAwareStorageSystem openGlobalStorageSystem(IStorageMigrator.MigrationContext migrationContext)
				throws StorageException {
			// Global data lives in the storage system named "__global__" of the root provider.
			return decorate(rootStorageSystemProvider.openStorageSystem("__global__"),
					storageMigrationRegistry::getGlobalMigrators, migrationContext);
		}

		/** Opens the migrated storage system for a particular project. */
		public SchemaAwareStorageSystem openProjectStorageSystem(String projectId,
				IStorageMigrator.MigrationContext migrationContext) throws StorageException {
			return decorate(rootStorageSystemProvider.openStorageSystem(projectId),
					storageMigrationRegistry::getProjectMigrators, migrationContext);
		}

	}

	/** Decorates a storage system with our {@link MigratingStorageSystem}. */
	private SchemaAwareStorageSystem decorate(IStorageSystem storageSystem,
			Function<EStorageSystemVersion, Map<String, IStorageMigrator>> storeMigrationsFactory,
			IStorageMigrator.MigrationContext migrationContext) throws StorageException {

		IStorageSystem currentStorageSystem = storageSystem;

		// The schema is read once from the undecorated storage system and shared by every layer.
		IndexSchema schema = new SchemaAwareStorageSystem(currentStorageSystem).getSchema();
		SetMap<EStorageSystemVersion, String> neededInputStoresByVersion = new SetMap<>();

		// Iterate downwards so that we can just chain storage systems nicely
		for (int i = EStorageSystemVersion.CURRENT_VERSION.ordinal(); i > sourceVersion.ordinal(); i--) {

			EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];

			Map<String, IStorageMigrator> storageMigrators = storeMigrationsFactory.apply(targetVersion);

			// A multi-store migrator appears once per input store, so its context may be set
			// several times.
			for (IStorageMigrator storageMigrator : storageMigrators.values()) {
				storageMigrator.setContext(migrationContext);
			}

			MigratingStorageSystem migratingStorageSystem = new MigratingStorageSystem(
					targetVersion, currentStorageSystem, schema, tempStoreCreator, storageMigrators,
					storageMigrationRegistry.getGeneralMigrator(targetVersion));

			neededInputStoresByVersion.addAll(targetVersion, determineStoresNeededInSchema(storageMigrators));

			// Recorded so flushBatchMigrationsForOpenStorageSystems() can later batch-migrate this
			// layer.
			migratingStorageSystems.add(migratingStorageSystem);
			currentStorageSystem = new RenamingAndRemovingStorageSystem(
					storageMigrationRegistry.getStoreRenames(targetVersion),
					storageMigrationRegistry.getStoreDeletionPatterns(targetVersion),
					migratingStorageSystem);
		}

		return new SchemaAwareStorageSystem(currentStorageSystem,
				new MigratedIndexSchema(schema, neededInputStoresByVersion));
	}

	/**
	 * Returns the list of stores that need to be present in the index schema,
	 * so that migrators can be initialized.
	 */
	private static List<String> determineStoresNeededInSchema(Map<String, IStorageMigrator> storageMigrators) {
		// Duplicates are possible when a migrator is listed under several input names. Only
		// multi-store migrators contribute, and single-store ones are skipped.
		List<String> neededStoreNames = new ArrayList<>();
		for (IStorageMigrator migrator : storageMigrators.values()) {
			if (migrator instanceof IMultiStoreMigrator) {
				neededStoreNames.addAll(((IMultiStoreMigrator) migrator).getInputStoreNames());
			}
		}

		return neededStoreNames;
	}

}
