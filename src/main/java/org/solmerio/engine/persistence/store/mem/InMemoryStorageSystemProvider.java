/*
 * Keeps named in-memory storage systems in a map shared by all methods, creating each one lazily
 * on first open with an id from the StorageSystemIdManager singleton and dropping both map entry
 * and id on removal. The provider itself also serves as its own storage-info and snapshot-backup
 * capabilities, which report on or copy out whatever systems the map holds at call time.
 */
package org.solmerio.engine.persistence.store.mem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.capability.RemovalCostCapability;
import org.solmerio.engine.persistence.store.util.StorageSystemIdManager;

/**
 * {@link IStorageSystemProvider} implementation for in-memory storage.
 */
public class InMemoryStorageSystemProvider implements IStorageSystemProvider, IStorageInfoCapability,
        ISnapshotBackupCapability {

    /** The storage systems. */
    private final Map<String, InMemoryStorageSystem> storageSystems = new HashMap<>();

    /** {@inheritDoc} */
    @Override
    public synchronized InMemoryStorageSystem openStorageSystem(String storageSystemName) {
        // Repeated opens of one name return the same instance until that name is removed.
        InMemoryStorageSystem storageSystem = storageSystems.get(storageSystemName);
        if (storageSystem == null) {
            storageSystem = new InMemoryStorageSystem(StorageSystemIdManager.getInstance().getOrCreateId(
                    storageSystemName));
            storageSystems.put(storageSystemName, storageSystem);
        }
        return storageSystem;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void removeStorageSystem(String storageSystemName) {
        // The id is released as well, so a later open of this name goes through getOrCreateId
        // again and builds a new system; removing an unknown name changes nothing in the map.
        StorageSystemIdManager.getInstance().removeStorageSystem(storageSystemName);
        storageSystems.remove(storageSystemName);
    }

    /** Nothing to do. */
    @Override
    public void close() {
        // nothing to do
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
        // Classes are matched by identity, so a subtype or unlisted capability gets an empty
        // Optional; removal cost comes back as a new object each call, the other two as this
        // provider.
        if (capability == RemovalCostCapability.class) {
            return Optional.of((T) new RemovalCostCapability(true, true));
        } else if (capability == IStorageInfoCapability.class) {
            return Optional.of((T) this);
        } else if (capability == ISnapshotBackupCapability.class) {
            return Optional.of((T) this);
        }

        return Optional.empty();
    }

    /** Returns details about storage usage. */
    @Override
    public String getStorageInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("In-memory storage system\n===================\n\n");

        // HashMap iteration gives no fixed order, so the per-system sections may appear in any
        // order.
        storageSystems.forEach((name, storageSystem) -> {
            builder.append(name);
            builder.append("\n----------------\n");
            builder.append(storageSystem.getUsageStatistics(false));
            builder.append("\n");
        });

        return builder.toString();
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void createSnapshotBackup(ISnapshotConsumer snapshotConsumer) throws StorageException,
            IOException {
        // Every system is first rebuilt into a new object inside the lock, and only then are the
        // copies dumped to the consumer.
        Map<String, InMemoryStorageSystem> snapshots = new HashMap<String, InMemoryStorageSystem>();
        for (Map.Entry<String, InMemoryStorageSystem> entry : storageSystems.entrySet()) {
            snapshots.put(entry.getKey(), new InMemoryStorageSystem(entry.getValue()));
        }

        for (Map.Entry<String, InMemoryStorageSystem> storageSystemEntry : snapshots.entrySet()) {
            storageSystemEntry.getValue().dumpSnapshotBackup(storageSystemEntry.getKey(), snapshotConsumer);
        }
    }
}
