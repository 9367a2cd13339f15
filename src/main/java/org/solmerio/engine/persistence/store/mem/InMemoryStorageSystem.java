package org.solmerio.engine.persistence.store.mem;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability.ISnapshotConsumer;
import org.solmerio.engine.persistence.store.util.StorageSystemIdManager;

/**
 * Storage system that keeps its stores in memory (see {@link InMemoryStore}).
 */
public class InMemoryStorageSystem extends StorageSystemBase {

	/** The stores by name. Access is synchronized on the map. */
	private final Map<String, InMemoryStore> stores = new TreeMap<>();

	/** Creates an empty storage system with the given id. */
	public InMemoryStorageSystem(int storageSystemId) {
		super(storageSystemId);
	}

	/**
	 * Creates a storage system with the same id holding a copy of all stores of the given one; if that is null, an
	 * empty one (e.g. a temporary storage system) with a new id of its own.
	 */
	public InMemoryStorageSystem(@Nullable InMemoryStorageSystem other) {
		super(other == null ? StorageSystemIdManager.getInstance().createId() : other.getStorageSystemId());
		if (other != null) {
			synchronized (other.stores) {
				other.stores.forEach((name, store) -> stores.put(name, new InMemoryStore(store)));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String storeName) {
		synchronized (stores) {
			return stores.computeIfAbsent(storeName, name -> new InMemoryStore());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) {
		synchronized (stores) {
			stores.remove(storeName);
		}
	}

	/**
	 * Returns the number of entries and bytes held by each store, one store per line and sorted by name.
	 *
	 * @param includeEmptyStores
	 *            whether stores without entries are listed as well.
	 */
	public String getUsageStatistics(boolean includeEmptyStores) {
		StringBuilder builder = new StringBuilder();
		long totalEntries = 0;
		long totalBytes = 0;
		synchronized (stores) {
			for (Map.Entry<String, InMemoryStore> storeEntry : stores.entrySet()) {
				Map<byte[], byte[]> entries = storeEntry.getValue().getEntries();
				long bytes = 0;
				int count = 0;
				for (Map.Entry<byte[], byte[]> entry : entries.entrySet()) {
					bytes += entry.getKey().length + entry.getValue().length;
					count++;
				}
				totalEntries += count;
				totalBytes += bytes;
				if (count > 0 || includeEmptyStores) {
					builder.append(storeEntry.getKey()).append(": ").append(count).append(" entries, ").append(bytes)
							.append(" bytes\n");
				}
			}
		}
		builder.append("Total: ").append(totalEntries).append(" entries, ").append(totalBytes).append(" bytes\n");
		return builder.toString();
	}

	/**
	 * Writes all stores of this storage system to the given consumer, each store started with the storage system name
	 * and the store name.
	 */
	public void dumpSnapshotBackup(String storageSystemName, ISnapshotConsumer snapshotConsumer)
			throws StorageException, IOException {
		Map<String, InMemoryStore> storesToDump;
		synchronized (stores) {
			storesToDump = new TreeMap<>(stores);
		}
		for (Map.Entry<String, InMemoryStore> storeEntry : storesToDump.entrySet()) {
			snapshotConsumer.startStore(storageSystemName, storeEntry.getKey());
			for (Map.Entry<byte[], byte[]> entry : storeEntry.getValue().getEntries().entrySet()) {
				snapshotConsumer.writeKeyValue(entry.getKey().clone(), entry.getValue().clone());
			}
			snapshotConsumer.endStore();
		}
	}
}
