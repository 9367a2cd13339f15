package org.solmerio.engine.persistence.store.sharded;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICompactionCapability;
import org.solmerio.engine.persistence.store.capability.IPeriodicMaintenanceCapability;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.capability.RemovalCostCapability;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A sharding storage system provider that operates on the given pre-existing shards.
 */
public class ShardingStorageSystemProvider implements IStorageSystemProvider {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The sharding strategy to use. */
	private final IShardingStrategy shardingStrategy;

	/** The storage system providers for the shards. */
	private final List<IStorageSystemProvider> shardProviders;

	/** Creates a new sharding storage system provider for the given sharding strategy and shards. */
	public ShardingStorageSystemProvider(IShardingStrategy shardingStrategy,
			List<IStorageSystemProvider> shardProviders) {
		// The strategy maps names to indexes, and this list maps each index to a provider, so the
		// two sizes must agree.
		int shardCount = shardingStrategy.getShardCount();
		Preconditions.checkArgument(shardCount > 0, "Expected positive shard count!");
		Preconditions.checkState(shardCount == shardProviders.size(),
				"Expected number of shard provided to be the same as the number of shards used by the strategy!");
		this.shardingStrategy = shardingStrategy;
		// The list is copied so that later changes to the caller's list cannot change the
		// index-to-provider mapping.
		this.shardProviders = new ArrayList<>(shardProviders);
	}

	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
		// The shard is recomputed on every call, so the strategy must give the same index for the
		// same name. Otherwise a storage system would be opened in a different shard than the one
		// it was stored in.
		return shardProviders.get(shardingStrategy.getShardIndexForStorageSystemName(storageSystemName))
				.openStorageSystem(storageSystemName);
	}

	@Override
	public void removeStorageSystem(String storageSystemName) throws StorageException {
		shardProviders.get(shardingStrategy.getShardIndexForStorageSystemName(storageSystemName))
				.removeStorageSystem(storageSystemName);
	}

	@Override
	public void close() throws StorageException {
		// If one shard fails to close, the exception stops the loop and the remaining shards are
		// left open.
		for (IStorageSystemProvider shardProvider : shardProviders) {
			shardProvider.close();
		}
	}

	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> cls) {
		// Maintenance, info and compaction are always offered and apply to whichever shards
		// support them. Shards without the capability are silently skipped.
		if (cls == IPeriodicMaintenanceCapability.class) {
			return Optional.of(cls.cast(new ShardedMaintenanceCapability()));
		}
		if (cls == IStorageInfoCapability.class) {
			return Optional.of(cls.cast(new ShardedInfoCapability()));
		}
		if (cls == ICompactionCapability.class) {
			return Optional.of(cls.cast(new ShardedCompactionCapability()));
		}
		if (cls == ISnapshotBackupCapability.class) {
			// Backups are offered only when every shard supports them, so that a backup never
			// leaves out a shard.
			if (!allShardsSupportCapability(cls)) {
				return Optional.empty();
			}
			return Optional.of(cls.cast(new ShardedBackupCapability()));
		}
		if (cls == RemovalCostCapability.class) {
			// Removal cost is offered only when every shard reports it, so the combined value
			// covers all shards.
			if (!allShardsSupportCapability(cls)) {
				return Optional.empty();
			}
			RemovalCostCapability removalCostCapability = getShardedRemovalCostCapability();
			return Optional.of(cls.cast(removalCostCapability));
		}

		// Any capability not listed above is reported as unsupported, even if every shard supports
		// it.
		LOGGER.warn(
				"Capability check for {} not explicitly handled by shared storage system provider. This might indicate that "
						+ "support for this capability needs to be added for sharded storage systems. "
						+ "Please contact your Melnevo administrator.",
				cls);

		return Optional.empty();
	}

	/**
	 * Combines the {@link RemovalCostCapability} of all shards by iterating over the capabilities and combining the
	 * values accordingly: store removal is only cheap when all shards report cheap store removal, and storage system
	 * removal is only cheap if all shards report cheap storage system removal. Once both values are false no other
	 * shards need to be checked and the loop stops early.
	 */
	private @NonNull RemovalCostCapability getShardedRemovalCostCapability() {

		List<RemovalCostCapability> removalCostCapabilities = getPresentShardCapabilities(
				RemovalCostCapability.class);

		// Both flags start at true so that each shard can only turn them false. An empty list
		// would therefore report cheap removal.
		Pair<Boolean, Boolean> shardedRemovalCosts = new Pair<>(true, true);
		for (RemovalCostCapability removalCost : removalCostCapabilities) {
			shardedRemovalCosts.setFirst(shardedRemovalCosts.getFirst() && removalCost.storeRemovalCheap());
			shardedRemovalCosts
					.setSecond(shardedRemovalCosts.getSecond() && removalCost.storageSystemRemovalCheap());

			// Once both flags are false, no further shard can change the result.
			if (shardedRemovalCosts.getFirst().equals(false) && shardedRemovalCosts.getSecond().equals(false)) {
				break;
			}
		}

		RemovalCostCapability removalCostCapability = new RemovalCostCapability(shardedRemovalCosts.getFirst(),
				shardedRemovalCosts.getSecond());
		return removalCostCapability;
	}

	/** Returns whether every shard provides the given capability. */
	private boolean allShardsSupportCapability(Class<? extends IStorageSystemCapability> cls) {
		// Each shard is asked for the capability on every call. allMatch stops at the first shard
		// that lacks it.
		return shardProviders.stream().map(shardProvider -> shardProvider.getCapability(cls))
				.allMatch(Optional::isPresent);
	}

	/**
	 * Returns the list of the capabilities of all shards that have the capability.
	 */
	private <T extends IStorageSystemCapability> List<T> getPresentShardCapabilities(Class<T> capabilityClass) {
		List<Optional<T>> capabilities = CollectionUtils.map(shardProviders,
				p -> p.getCapability(capabilityClass));
		// Shards that lack the capability are dropped, so the result may be shorter than the shard
		// list and its indexes need not match shard indexes.
		return CollectionUtils.filterAndMap(capabilities, Optional::isPresent, Optional::get);
	}

	/**
	 * Storage info capability which outputs all shard capability infos
	 */
	private final class ShardedInfoCapability implements IStorageInfoCapability {
		@Override
		public String getStorageInfo() throws StorageException {
			StringBuilder builder = new StringBuilder("Sharding storage system provider\n\n");
			builder.append("Strategy: ").append(shardingStrategy.getClass().getSimpleName()).append("\n");
			// The loop goes by index rather than over the providers, so that each provider is
			// labelled with the directory the strategy assigns to it.
			for (int i = 0; i < shardingStrategy.getShardCount(); ++i) {
				builder.append("\n# Shard ").append(shardingStrategy.getShardDirectory(i)).append(":\n");
				Optional<IStorageInfoCapability> capability = shardProviders.get(i)
						.getCapability(IStorageInfoCapability.class);
				if (capability.isPresent()) {
					// If one shard's info lookup throws, the whole report fails.
					builder.append(capability.get().getStorageInfo());
				} else {
					builder.append("no info\n");
				}
			}

			return builder.toString();
		}
	}

	/**
	 * Full compaction capability which runs compaction over all shards
	 */
	private final class ShardedCompactionCapability implements ICompactionCapability {
		@Override
		public void runFullCompaction() throws StorageException {
			for (ICompactionCapability capability : getPresentShardCapabilities(ICompactionCapability.class)) {
				capability.runFullCompaction();
			}
		}
	}

	/**
	 * Snapshot backup capability which creates backups for each shard.
	 */
	private final class ShardedBackupCapability implements ISnapshotBackupCapability {
		@Override
		public void createSnapshotBackup(ISnapshotConsumer snapshotConsumer) throws StorageException, IOException {
			// All shards hand their snapshots to the same consumer, one shard after another.
			for (ISnapshotBackupCapability capability : getPresentShardCapabilities(ISnapshotBackupCapability.class)) {
				capability.createSnapshotBackup(snapshotConsumer);
			}
		}
	}

	/**
	 * Periodic maintenance capability, which runs maintenance tasks on all shards.
	 */
	private final class ShardedMaintenanceCapability implements IPeriodicMaintenanceCapability {
		@Override
		public void performMaintenance(ICancelable cancelable) throws StorageException {
			for (IPeriodicMaintenanceCapability capability : getPresentShardCapabilities(
					IPeriodicMaintenanceCapability.class)) {
				// Cancellation is checked only between shards. A shard that has already started
				// runs its maintenance under the same cancelable.
				if (cancelable.isCanceled()) {
					return;
				}
				capability.performMaintenance(cancelable);
			}
		}
	}
}
