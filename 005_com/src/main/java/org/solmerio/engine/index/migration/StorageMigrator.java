package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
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
 * The migrator used for migrating from any version to the current version.
 */
public class StorageMigrator {

	/**
	 * The version to migrate from. Migrations are applied for all succeeding
	 * versions up to the current version.
	 */
	private final EStorageSystemVersion sourceVersion;

	/** All storage systems that are managed by a {@link MigratingStorageSystem}. */
	private List<MigratingStorageSystem> migratingStorageSystems = new ArrayList<>();

	/**
	 * Creates an empty store that can be used to temporarily store data while
	 * running the migrations beginning from {@link #sourceVersion source version},
	 * given as parameter in the constructor.
	 */
	private final IFactory<IStore, StorageException> tempStoreCreator;

	/**
	 * Provides the per-version renames, deletion patterns and migrators.
	 */
	private final StorageMigrationRegistry storageMigrationRegistry;

	/**
	 * Creates a new {@link StorageMigrator} for the given starting/source version.
	 * Note that the source version is exclusive, this means, the given sourceVersion
	 * itself will not be migrated from when using
	 * {@link #decorate(IStorageSystemProvider) decorate}, but migrating starts with the succeeding
	 * version.
	 * 
	 * @param sourceVersion         the source version
	 * @param tempStoreCreator      the {@link IFactory} used to create a temporary
	 *                              {@link IStore}
	 * @param storageMigrationRegistry the list of all migrations to apply
	 * 
	 * @throws StorageException
	 *             if sourceVersion is newer than the current version
	 */
	public StorageMigrator(EStorageSystemVersion sourceVersion,
			IFactory<IStore, StorageException> tempStoreCreator,
			StorageMigrationRegistry storageMigrationRegistry) throws StorageException {
		CCSMAssert.isNotNull(sourceVersion);

		// Versions are compared only by ordinal, so the enum order is the version order.
		if (sourceVersion.ordinal() > EStorageSystemVersion.CURRENT_VERSION.ordinal()) {
			throw new StorageException("Can not migrate from a version that is newer than the current version!");
		}

		this.sourceVersion = sourceVersion;
		this.tempStoreCreator = tempStoreCreator;

		this.storageMigrationRegistry = storageMigrationRegistry;
	}

	/**
	 * Batch-migrates all stores that are managed by a {@link MigratingStorageSystem} and forgets about these
	 * storage systems afterwards.
	 */
	public void flushBatchMigrationsForOpenStorageSystems() throws StorageException {
		// Process the storage systems in reverse order of their creation
		List<MigratingStorageSystem> reverseCopy = CollectionUtils.reverse(migratingStorageSystems);
		// Decorations are created from the current version downward, so reversing runs the oldest
		// migration first, and each later step sees data already migrated by the earlier ones.
		for (MigratingStorageSystem migratingStore : reverseCopy) {
			migratingStore.batchMigrate();
		}
		// A fresh list is used, so a second flush does nothing until new storage systems are
		// opened.
		migratingStorageSystems = new ArrayList<>();
	}

	/**
	 * Placeholder index used in the schema for stores that are only needed as input of
	 * {@link IMultiStoreMigrator}s.
	 */
	@Index(name = "dummy")
	public static class DummyIndex extends IndexBase {

		protected DummyIndex(IStore store) {
			super(store);
		}
	}

	/**
	 * Checks if a store should be imported or skipped based on the renames and deletions defined in the
	 * {@link StorageMigrationRegistry}.
	 * <p>
	 * This method iterates over all store migration versions that would be applied during migration and applies the
	 * same renames, returning <code>false</code> as soon as the store would be deleted.
	 * 
	 * @param storeName a relative name from the root of an index storage base
	 * @see StorageMigrationRegistry#getStoreDeletionPatterns(EStorageSystemVersion)
	 * @see StorageMigrationRegistry#getStoreRenames(EStorageSystemVersion)
	 */
	public boolean shouldImportStore(String storeName) {
		// Follows a store name through every later version's renames; a deletion in any version
		// drops it, even if the store was renamed before.
		for (int i = sourceVersion.ordinal() + 1; i <= EStorageSystemVersion.CURRENT_VERSION.ordinal(); i++) {
			EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];
			Map<String, String> storeRenames = storageMigrationRegistry.getStoreRenames(targetVersion);
			if (storageMigrationRegistry.getStoreDeletionPatterns(targetVersion).matchesAny(storeName)) {
				return false;
			}
			if (storeRenames.containsKey(storeName)) {
				// The renamed name is what later versions' deletion and rename rules are matched
				// against.
				storeName = storeRenames.get(storeName);
			}
		}
		return true;
	}

	/**
	 * Wraps a {@link IStorageSystemProvider} such that opened project/global storage systems have all migrations
	 * from the source version to the current version applied.
	 */
	public SchemaAwareMigratedStorageSystemProvider decorate(IStorageSystemProvider rootStorageSystem) {
		return new SchemaAwareMigratedStorageSystemProvider(rootStorageSystem);
	}

	private SchemaAwareStorageSystem decorate(IStorageSystem storageSystem,
			Function<EStorageSystemVersion, Map<String, IStorageMigrator>> storeMigrationsFactory,
			IStorageMigrator.MigrationContext migrationContext) throws StorageException {
		IStorageSystem currentStorageSystem = storageSystem;
		IndexSchema schema = new SchemaAwareStorageSystem(currentStorageSystem).getSchema();
		// For every target version, there may be some stores that will be referenced by an appropriate schema entry
		SetMap<EStorageSystemVersion, String> neededInputStoresByVersion = new SetMap<>();
		// The source version itself is exclusive
		for (int i = EStorageSystemVersion.CURRENT_VERSION.ordinal(); i > sourceVersion.ordinal(); i--) {
			EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];
			Map<String, IStorageMigrator> storageMigrators = storeMigrationsFactory.apply(targetVersion);
			for (IStorageMigrator storageMigrator : storageMigrators.values()) {
				storageMigrator.setContext(migrationContext);
			}
			MigratingStorageSystem migratingStorageSystem = new MigratingStorageSystem(targetVersion,
					currentStorageSystem, schema, tempStoreCreator, storageMigrators,
					storageMigrationRegistry.getGeneralMigrator(targetVersion));
			// Stores read by multi-store migrators are recorded per version, so the schema can
			// still list them even when no real index exists.
			neededInputStoresByVersion.addAll(targetVersion, determineStoresNeededInSchema(storageMigrators));
			migratingStorageSystems.add(migratingStorageSystem);
			// Renames and deletions of this version apply on top of its migrating layer, the same
			// order shouldImportStore follows.
			currentStorageSystem = new RenamingAndRemovingStorageSystem(storageMigrationRegistry.getStoreRenames(targetVersion),
					storageMigrationRegistry.getStoreDeletionPatterns(targetVersion), migratingStorageSystem);
		}
		return new SchemaAwareStorageSystem(currentStorageSystem,
				new MigratedIndexSchema(schema, neededInputStoresByVersion));
	}

	/**
	 * Iterates over the storageMigrators and collects all
	 * {@link IMultiStoreMigrator#getInputStoreNames() input storeNames} of {@link IMultiStoreMigrator}s.
	 */
	private static List<String> determineStoresNeededInSchema(Map<String, IStorageMigrator> storageMigrators) {
		List<String> neededStoreNames = new ArrayList<>();
		for (IStorageMigrator migrator : storageMigrators.values()) {
			if (migrator instanceof IMultiStoreMigrator) {
				neededStoreNames.addAll(((IMultiStoreMigrator) migrator).getInputStoreNames());
			}
		}
		return neededStoreNames;
	}

	/**
	 * For store names that {@link IMultiStoreMigrator}s want to read from later store versions, this underlying
	 * schema gets decorated such that the store is known to be an {@link IndexBase} (e.g. via {@link DummyIndex}).
	 */
	public class MigratedIndexSchema extends IndexSchema {

		private static final long serialVersionUID = 1L;

		/** The underlying schema that is passed if the index is not migrated from. */
		private final IndexSchema underlyingIndexSchema;

		/** The {@link Set} of needed store names for each {@link EStorageSystemVersion}. */
		private final SetMap<EStorageSystemVersion, String> neededInputStoresByVersion;

		private MigratedIndexSchema(IndexSchema underlyingIndexSchema,
				SetMap<EStorageSystemVersion, String> neededInputStoresByVersion) {
			this.underlyingIndexSchema = underlyingIndexSchema;
			this.neededInputStoresByVersion = neededInputStoresByVersion;
		}

		@Override
		public SchemaEntry getEntry(String indexName) {
			for (int i = sourceVersion.ordinal() + 1; i <= EStorageSystemVersion.CURRENT_VERSION.ordinal(); i++) {
				EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];
				Map<String, String> storeRenames = storageMigrationRegistry.getStoreRenames(targetVersion);
				if (storageMigrationRegistry.getStoreDeletionPatterns(targetVersion).matchesAny(indexName)
						|| storeRenames.containsValue(indexName)) {
					return null;
				}
				if (storeRenames.containsKey(indexName)) {
					// Use the new name for the remaining checks
					indexName = storeRenames.get(indexName);
				}
				if (neededInputStoresByVersion.getCollectionOrEmpty(targetVersion).contains(indexName)) {
					// A store only needed as migrator input gets the placeholder index, so the
					// store stays available during migration.
					return new SchemaEntry(DummyIndex.class);
				}
			}
			// Reached when no version renames the name away, deletes it, or needs it as input.
			return underlyingIndexSchema.getEntry(indexName);
		}
	}

	/**
	 * Decorates an {@link IStorageSystemProvider} such that opened storage systems have all migrations applied.
	 */
	public class SchemaAwareMigratedStorageSystemProvider {

		private final IStorageSystemProvider rootStorageSystemProvider;

		/**
		 * @param rootStorageSystemProvider the provider whose storage systems should be decorated with
		 *            migrations
		 */
		public SchemaAwareMigratedStorageSystemProvider(IStorageSystemProvider rootStorageSystemProvider) {
			this.rootStorageSystemProvider = rootStorageSystemProvider;
		}

		/**
		 * Opens a global storage system with migrations applied.
		 * 
		 * @param migrationContext the context passed to all migrators
		 */
		public SchemaAwareStorageSystem openGlobalStorageSystem(IStorageMigrator.MigrationContext migrationContext)
				throws StorageException {
			// The global storage system uses the global migrators; projects use the project
			// migrators.
			return decorate(rootStorageSystemProvider.openStorageSystem("__global__"),
					storageMigrationRegistry::getGlobalMigrators, migrationContext);
		}

		/**
		 * Opens a project storage system with migrations applied.
		 * 
		 * @param projectId        the project id for which to open the storage system.
		 * @param migrationContext the context passed to all migrators
		 */
		public SchemaAwareStorageSystem openProjectStorageSystem(String projectId,
				IStorageMigrator.MigrationContext migrationContext) throws StorageException {
			return decorate(rootStorageSystemProvider.openStorageSystem(projectId),
					storageMigrationRegistry::getProjectMigrators, migrationContext);
		}
	}

}
