package org.solmerio.engine.index.migration;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Collects the migrators, renamings and deletions for each storage system version. All
 * registration methods are synchronized and reject conflicting registrations through assertions.
 */
public class StorageMigrationRegistry {

	/**
	 * Global migrators to migrate the global storage system.
	 */
	private final TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> globalMigrators = new TwoDimHashMap<>();

	/**
	 * Global migrators that have been registered for their stores. These are
	 * used to detect errors on multiple registration of migrators.
	 */
	private final SetMap<EStorageSystemVersion, String> globalOutputStores = new SetMap<>();

	/**
	 * See {@link #globalOutputStores}.
	 */
	private final SetMap<EStorageSystemVersion, String> globalInputStores = new SetMap<>();

	/**
	 * Migrators to migrate project storage systems.
	 */
	private final TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> projectMigrators = new TwoDimHashMap<>();

	/**
	 * Project migrators that have been registered for their stores. These are
	 * used to detect errors on multiple registration of migrators.
	 */
	private final SetMap<EStorageSystemVersion, String> projectOutputStores = new SetMap<>();

	/**
	 * See {@link #projectOutputStores}
	 */
	private final SetMap<EStorageSystemVersion, String> projectInputStores = new SetMap<>();

	/**
	 * General migrators, at most one per version.
	 */
	private final Map<EStorageSystemVersion, IPointwiseStorageMigrator> generalMigrators = new HashMap<>();

	/**
	 * Map of names of stores in the old version to the new name of the store
	 * after a rename.
	 */
	private final TwoDimHashMap<EStorageSystemVersion, String, String> newStoreNames = new TwoDimHashMap<>();

	/** Name pattern of store that is no longer necessary. */
	private final Map<EStorageSystemVersion, PatternList> storeDeletions = new HashMap<>();

	/**
	 * The migrator registry as used by Melnevo.
	 */
	public static final StorageMigrationRegistry MELNEVO_INSTANCE = new StorageMigrationRegistry();

	/**
	 * Registers a migrator for a migrated store. This store is assumed to have
	 * an index on the {@link IStorageMigrator#getVersion()} storage system that
	 * has the same name and the output format of the registered migrator.
	 * 
	 * Note that the result of a {@link IPointwiseStorageMigrator} can be
	 * retrieved using this method. Simply register the original store as input
	 * and an index with the correct index type on the source storage system to
	 * simulate the output.
	 * 
	 * @param storeName
	 *            name of the store that needs migrating
	 * @param migrator
	 *            the migrator for this store
	 */
	public synchronized void registerGlobalMigrator(String storeName, IStorageMigrator migrator) {
		registerMigrator(storeName, migrator, globalMigrators, globalInputStores, globalOutputStores);
	}

	/**
	 * Registers a migrator for a migration that migrates multiple stores. See
	 * {@link #registerGlobalMigrator(String, IStorageMigrator)} for semantics.
	 */
	public synchronized void registerGlobalMultiStoreMigrator(IMultiStoreMigrator migrator) {
		registerMultiStoreMigrator(migrator, globalMigrators, globalInputStores, globalOutputStores);
	}

	/**
	 * Registers a general migrator for this version
	 * 
	 * @param migrator
	 *            the general migrator
	 */
	public synchronized void registerGeneralMigrator(IPointwiseStorageMigrator migrator) {
		// At most one general migrator is allowed per version; a second registration for the same
		// version fails here.
		CCSMAssert.isTrue(generalMigrators.get(migrator.getVersion()) == null,
				() -> "May not register multiple general migrators in version " + migrator.getVersion());
		generalMigrators.put(migrator.getVersion(), migrator);
	}

	/**
	 * Registers a migrator for a migrated store. This store is assumed to have
	 * an index on the {@link IStorageMigrator#getVersion()} storage system that
	 * has the same name and the output format of the registered migrator.
	 * 
	 * Note that the result of a {@link IPointwiseStorageMigrator} can be
	 * retrieved using this method. Simply register the original store as input
	 * and an index with the correct index type on the source storage system to
	 * simulate the output.
	 * 
	 * @param storeName
	 *            name of the store that needs migrating
	 * @param migrator
	 *            the migrator for this store
	 */
	public synchronized void registerProjectMigrator(String storeName, IStorageMigrator migrator) {
		registerMigrator(storeName, migrator, projectMigrators, projectInputStores, projectOutputStores);
	}

	/**
	 * Registers a migrator for a migration that migrates multiple stores. See
	 * {@link #registerProjectMigrator(String, IStorageMigrator)} for semantics.
	 */
	public synchronized void registerProjectMultiStoreMigrator(IMultiStoreMigrator migrator) {
		registerMultiStoreMigrator(migrator, projectMigrators, projectInputStores, projectOutputStores);
	}

	/**
	 * See {@link #registerProjectMultiStoreMigrator(IMultiStoreMigrator)}.
	 */
	private static synchronized void registerMultiStoreMigrator(IMultiStoreMigrator migrator,
			TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> migrators,
			SetMap<EStorageSystemVersion, String> migratedInputStores,
			SetMap<EStorageSystemVersion, String> migratedOutputStores) {

		// A store name may appear at most once as input and at most once as output among
		// multi-store registrations of the same version and scope. A single-store registration
		// counts as both input and output for its store, so it conflicts here too.
		EStorageSystemVersion version = migrator.getVersion();
		Set<String> inputStores = migratedInputStores.getCollectionOrEmpty(version);
		Set<String> outputStores = migratedOutputStores.getCollectionOrEmpty(version);
		Set<String> migratorInputStores = migrator.getInputStoreNames();
		Set<String> migratorOutputStores = migrator.getOutputStoreNames();

		Set<String> conflictingInputStores = CollectionUtils.intersectionSet(inputStores, migratorInputStores);
		Set<String> conflictingOutputStores = CollectionUtils.intersectionSet(outputStores, migratorOutputStores);

		CCSMAssert.isTrue(conflictingInputStores.isEmpty(),
				() -> "Multiple migrations use the same input stores in storage system version " + version + ": "
						+ conflictingInputStores);

		CCSMAssert.isTrue(conflictingOutputStores.isEmpty(),
				() -> "Multiple migrations use the same output stores in storage system version " + version + ": "
						+ conflictingOutputStores);

		// The same migrator is stored under each of its input store names, so it can appear
		// several times among the values of the resulting map.
		migrator.getInputStoreNames().forEach(storeName -> migrators.putValue(version, storeName, migrator));
		migratedInputStores.addAll(version, migratorInputStores);
		migratedOutputStores.addAll(version, migratorOutputStores);
	}

	/**
	 * Records that the given store is either not needed at all or doesn't
	 * really need a migrator. The registrations here must reflect an already
	 * existing store name from the version directly preceding this one.
	 */
	public synchronized void registerStoreDeletion(EStorageSystemVersion storageSystemVersion, String storeName) {
		// The name is compiled as a regular expression, so metacharacters in a store name are not
		// taken literally.
		registerStoreDeletion(storageSystemVersion, Pattern.compile(storeName));
	}

	/**
	 * Records that the stores matching the given pattern are either not needed
	 * at all or don't really need a migrator. See
	 * {@link #registerStoreDeletion(EStorageSystemVersion, String)}.
	 */
	public synchronized void registerStoreDeletion(EStorageSystemVersion storageSystemVersion, Pattern storeNamePattern) {
		// Patterns add up per version; any match marks the store as deleted in that version.
		storeDeletions.computeIfAbsent(storageSystemVersion, x -> new PatternList()).add(storeNamePattern);
	}

	/**
	 * Gets notified of a store renaming. The provided name of the store must
	 * reflect an already existing store name from the version directly
	 * preceeding the one to which the rename is performed
	 */
	public synchronized void registerStoreRenaming(String storeName, EStorageSystemVersion targetVersion,
			String newStoreName) {
		// Each old name may be renamed only once per version.
		CCSMAssert.isTrue(newStoreNames.getValue(targetVersion, storeName) == null,
				() -> "May not register multiple renamings for store " + storeName + " in version " + targetVersion);

		// The new name must not itself be the source of another renaming in the same version. With
		// "a" to "b" already registered, "c" to "a" is rejected.
		CCSMAssert.isTrue(newStoreNames.getValue(targetVersion, newStoreName) == null,
				() -> "May not register circular renamings for store " + storeName + " in version " + targetVersion);
		newStoreNames.putValue(targetVersion, storeName, newStoreName);
	}

	/**
	 * Records a pointwise migrator in the given migrator map to the given
	 * version.
	 */
	private static void registerMigrator(String storeName, IStorageMigrator migrator,
			TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> migrators,
			SetMap<EStorageSystemVersion, String> migratedInputStores,
			SetMap<EStorageSystemVersion, String> migratedOutputStores) {

		EStorageSystemVersion version = migrator.getVersion();

		// One store name can be registered by only one single-store migrator per version and
		// scope. It is recorded in both the input and output sets, so a later multi-store migrator
		// using it on either side is also rejected.
		CCSMAssert.isFalse(migratedOutputStores.getCollectionOrEmpty(version).contains(storeName),
				() -> "Can't use store" + storeName + " as input multiple times.");
		CCSMAssert.isFalse(migratedInputStores.getCollectionOrEmpty(version).contains(storeName),
				() -> "Can't use store" + storeName + " as output multiple times.");

		migrators.putValue(version, storeName, migrator);
		migratedInputStores.add(version, storeName);
		migratedOutputStores.add(version, storeName);
	}

	/** Returns the general migrator for a storage version. */
	public IPointwiseStorageMigrator getGeneralMigrator(EStorageSystemVersion storageSystemVersion) {
		// Returns null when no general migrator is registered for the version.
		return generalMigrators.get(storageSystemVersion);
	}

	/** Returns the project migrators for a storage version. */
	public Map<String, IStorageMigrator> getProjectMigrators(EStorageSystemVersion storageSystemVersion) {
		return getMapOrEmpty(projectMigrators.getSecondMap(storageSystemVersion));
	}

	/** Returns the global migrators for a storage version. */
	public Map<String, IStorageMigrator> getGlobalMigrators(EStorageSystemVersion storageSystemVersion) {
		return getMapOrEmpty(globalMigrators.getSecondMap(storageSystemVersion));
	}

	/**
	 * Returns the map from old to new store names registered for the given
	 * version.
	 */
	public Map<String, String> getStoreRenames(EStorageSystemVersion storageSystemVersion) {
		return getMapOrEmpty(newStoreNames.getSecondMap(storageSystemVersion));
	}

	/**
	 * Returns the patterns of stores that are no longer necessary in the given
	 * version.
	 */
	public PatternList getStoreDeletionPatterns(EStorageSystemVersion storageSystemVersion) {
		// The default list is not stored, so adding to it has no effect on the registry.
		return storeDeletions.getOrDefault(storageSystemVersion, new PatternList());
	}

	/**
	 * If the given map is {@code null}, return an empty map. Otherwise return
	 * the <code>map</code>.
	 */
	private static <K, V> Map<K, V> getMapOrEmpty(Map<K, V> map) {
		if (map == null) {
			return CollectionUtils.emptyMap();
		}
		return map;
	}
}
