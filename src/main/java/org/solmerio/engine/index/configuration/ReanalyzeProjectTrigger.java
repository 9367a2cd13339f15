package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.RemovalCostCapability;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Trigger which removes all tiles from the project storage system (except the ones relevant for debt computation as
 * defined by the indexes). The next project analysis then will execute analysis for all tiles anew
 * 
 */
public class ReanalyzeProjectTrigger extends PrivilegedTriggerBase   {

	/** Prefix used for the names of temporary partitions. */
	public static final String TEMPORARY_STORAGE_PREFIX = "re_analyze_temp_partition_";

	/** Prefix used for naming lock which is used to provide exclusive access to project store */
	public static final String PROJECT_STORE_LOCK_PREFIX = "re_analyze_project_store_";

	/** Prefix used for naming locks which are used to provide exclusive access to temporary store */
	public static final String TEMPORARY_STORE_LOCK_PREFIX = "re_analyze_temp_store_";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws StorageException {
		// The project partition is opened once here and passed to both strategies; the
		// partition-delete path removes and reopens it under the same name, so this handle is not
		// used after removal.
		IStorageSystem partition = rootStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName());
		IndexSchema schema = IndexSchema.load(partition);
		Optional<RemovalCostCapability> removalCostCapability = rootStorageSystemProvider
				.getCapability(RemovalCostCapability.class);
		// Store-by-store deletion is used only when the provider reports it as cheap; with no
		// capability present, the slower copy-and-replace path is taken.
		if (removalCostCapability.isPresent() && removalCostCapability.get().storeRemovalCheap()) {
			reanalyzeUsingStoreDelete(partition, schema);
		} else {
			try {
				reanalyzeUsingPartitionDelete(partition, schema);
			} catch (Throwable t) {
				restoreMetaIndex();
				throw t;
			}
		}
	}

	/**
	 * Removes all stores that need not be preserved individually from the project partition. Used if store removal is
	 * cheap.
	 */
	private static void reanalyzeUsingStoreDelete(IStorageSystem partition, IndexSchema schema)
			throws StorageException {
		// Every schema entry except preserved ones is removed; an empty schema leaves the
		// partition untouched.
		for (String storeName : schema.getEntryNames()) {
			if (isBackupedOrMetaStore(storeName, schema)) {
				continue;
			}
			partition.removeStore(storeName);
		}
	}

	/** Restore meta-index from tmp-partition in case of failures */
	private void restoreMetaIndex() {
		try {
			IStorageSystem partition = rootStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName());
			IStorageSystem tmpPartition = rootStorageSystemProvider.openStorageSystem(getTempPartitionName());

			// Only "_meta" is restored, not the other backed-up stores, and a failure here is
			// logged, not thrown, so the original exception still reaches the caller.
			StorageUtils.copyStore(tmpPartition.openStore("_meta"),
					partition.openStore("_meta"));
		} catch (StorageException e) {
			getLogger().error("Could not restore meta index: " + e.getMessage(), e);
		}
	}

	/**
	 * Copies the stores to be preserved into a temporary partition, then replaces the whole project partition with
	 * them.
	 */
	private void reanalyzeUsingPartitionDelete(IStorageSystem partition, IndexSchema schema) throws StorageException {
		List<String> backupedStoreNames = new ArrayList<>();
		// The temporary partition name depends only on the project name, so this lock keeps two
		// runs for the same project from filling or removing it at the same time.
		Lock tempPartitionLock = lockProvider.obtainLock(TEMPORARY_STORE_LOCK_PREFIX + jobDescriptor.getProjectName());
		tempPartitionLock.lock();
		IStorageSystem tmpPartition;
		try {
			tmpPartition = rootStorageSystemProvider.openStorageSystem(getTempPartitionName());
			for (String storeName : schema.getEntryNames()) {
				if (isBackupedOrMetaStore(storeName, schema)) {
					// "_meta" is always copied, so the rebuilt partition keeps its schema even
					// when no store carries the BACKUP option.
					StorageUtils.copyStore(partition.openStore(storeName), tmpPartition.openStore(storeName));
					backupedStoreNames.add(storeName);
				}
			}
		} finally {
			// The temp lock is released before the project lock is taken, so the two locks are
			// never held together and cannot be acquired in opposite orders.
			tempPartitionLock.unlock();
		}
		overwriteProjectStorageWithTmpPartition(tmpPartition, backupedStoreNames, tempPartitionLock);
	}

	/** Checks if the store should be preserved during re-analysis */
	private static boolean isBackupedOrMetaStore(String storeName, IndexSchema schema) {
		// "_meta" is checked first; for other names the schema entry is looked up by name, which
		// assumes every name comes from this schema's entry list.
		return storeName.equals("_meta")
				|| schema.getEntry(storeName).getStorageOptions().contains(EStorageOption.BACKUP);
	}

	/** Returns name of temporary storage partition */
	private String getTempPartitionName() {
		return ReanalyzeProjectTrigger.TEMPORARY_STORAGE_PREFIX + jobDescriptor.getProjectName();
	}

	/**
	 * Replaces the project partition by a new one containing the backed up stores from the temporary partition and
	 * removes the temporary partition afterwards.
	 */
	private void overwriteProjectStorageWithTmpPartition(IStorageSystem tmpPartition, List<String> backupedStoreNames,
			Lock tempPartitionLock) throws StorageException {
		Lock projectPartitionLock = lockProvider.obtainLock(PROJECT_STORE_LOCK_PREFIX + jobDescriptor.getProjectName());
		projectPartitionLock.lock();
		try {
			// The whole project partition is dropped and recreated empty, then only the backed-up
			// stores are copied back; every other store is gone after this block.
			rootStorageSystemProvider.removeStorageSystem(jobDescriptor.getProjectName());
			IStorageSystem partition = rootStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName());
			for (String storeName : backupedStoreNames) {
				StorageUtils.copyStore(tmpPartition.openStore(storeName), partition.openStore(storeName));
			}
		} finally {
			projectPartitionLock.unlock();
		}

		// The temporary partition is removed only after all copies back have succeeded; if a copy
		// throws, it survives so the caller can restore "_meta" from it.
		tempPartitionLock.lock();
		try {
			rootStorageSystemProvider.removeStorageSystem(getTempPartitionName());
		} finally {
			tempPartitionLock.unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.REANALYZE_PROJECT;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		// A negative index, presumably to order this trigger ahead of triggers with larger
		// indexes.
		return -2;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRescheduleOnError() {
		// A failed run is scheduled again; since the temporary partition survives a failed
		// copy-back, a rerun finds it in place.
		return true;
	}
}
