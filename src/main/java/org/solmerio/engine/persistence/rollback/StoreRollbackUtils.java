package org.solmerio.engine.persistence.rollback;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Rollback of the stores of a project to earlier states. Historized stores are rolled back by their branching layer
 * (the heads of the branches move back), indexes implementing {@link IRollbackableIndex} roll back themselves and
 * stores with {@link EStorageOption#NO_ROLLBACK} are left as they are.
 */
public final class StoreRollbackUtils {

	/** No instances. */
	private StoreRollbackUtils() {
		// utility class
	}

	/** Returns whether the store with the given schema entry can take part in a rollback. */
	public static boolean supportsRollback(SchemaEntry entry) throws StorageException {
		return entry.isHistorized() || entry.usesOption(EStorageOption.NO_ROLLBACK)
				|| IRollbackableIndex.class.isAssignableFrom(entry.createIndexClass());
	}

	/**
	 * Rolls all stores of the given storage system back to the given timestamps of the branches (see
	 * {@link #performRollback(IStorageSystem, String, IndexSchema, Map)}).
	 */
	public static void performRollback(SchemaAwareStorageSystem storageSystem, Map<String, Long> timestampByBranch)
			throws StorageException {
		IndexSchema schema = storageSystem.getSchema();
		UUID rollbackId = UUID.randomUUID();
		for (String storeName : schema.getEntryNames()) {
			performRollback(storageSystem, storeName, schema, timestampByBranch, rollbackId);
		}
	}

	/**
	 * Rolls the store with the given name back so that for each given branch only the data up to (and including) the
	 * given timestamp remains. Historized stores that are not branched keep the data up to the earliest of the
	 * timestamps (or the one of their single branch, if given).
	 *
	 * @throws StorageException
	 *             if the store does not support rollback (see {@link #supportsRollback(SchemaEntry)}).
	 */
	public static void performRollback(IStorageSystem storageSystem, String storeName, IndexSchema schema,
			Map<String, Long> timestampByBranch) throws StorageException {
		performRollback(storageSystem, storeName, schema, timestampByBranch, UUID.randomUUID());
	}

	/** Rolls the given store back as part of the rollback with the given ID. */
	private static void performRollback(IStorageSystem storageSystem, String storeName, IndexSchema schema,
			Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		SchemaEntry entry = schema.getEntry(storeName);
		if (entry == null) {
			throw new StorageException("The index schema contains no store " + storeName);
		}
		if (entry.usesOption(EStorageOption.NO_ROLLBACK) || timestampByBranch.isEmpty()) {
			return;
		}

		if (entry.isHistorized()) {
			IStore rawStore = schema.applyStoreOptions(entry, storageSystem.openStore(storeName), true, null);
			IBranchingLayer.create(rawStore, entry).performRollback(adjustToStore(entry, timestampByBranch));
			return;
		}

		Class<?> indexClass = entry.createIndexClass();
		if (!IRollbackableIndex.class.isAssignableFrom(indexClass) || !IStorageIndex.class.isAssignableFrom(indexClass)) {
			throw new StorageException("No rollback support for store " + storeName);
		}
		SchemaAwareStorageSystem schemaAwareStorageSystem;
		if (storageSystem instanceof SchemaAwareStorageSystem schemaAware) {
			schemaAwareStorageSystem = schemaAware;
		} else {
			schemaAwareStorageSystem = new SchemaAwareStorageSystem(storageSystem, schema);
		}
		IStorageIndex index = schemaAwareStorageSystem.openIndex(indexClass.asSubclass(IStorageIndex.class), storeName,
				null, null);
		((IRollbackableIndex) index).performRollback(timestampByBranch, rollbackId);
	}

	/**
	 * Returns the timestamps by branch for the given historized store: unchanged for branched stores, otherwise the
	 * timestamp for the single branch of unbranched stores.
	 */
	private static Map<String, Long> adjustToStore(SchemaEntry entry, Map<String, Long> timestampByBranch) {
		if (entry.usesOption(EStorageOption.BRANCHED)) {
			return timestampByBranch;
		}
		Long timestamp = timestampByBranch.get(HistoryAccessOption.UNBRANCHED_BRANCH_NAME);
		if (timestamp == null) {
			timestamp = Collections.min(timestampByBranch.values());
		}
		return Collections.singletonMap(HistoryAccessOption.UNBRANCHED_BRANCH_NAME, timestamp);
	}
}
