package org.solmerio.engine.persistence.store.readcache;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;

/**
 * Storage system that wraps the stores of its delegate in a
 * {@link ReadCachingStore}.
 */
public class ReadCachingStorageSystem extends DelegatingStorageSystemBase {

	/** Open stores */
	private final Map<String, ReadCachingStore> openStores = new HashMap<>();

	/** Constructor */
	public ReadCachingStorageSystem(IStorageSystem delegateStorageSystem) {
		super(delegateStorageSystem);
	}

	/**
	 * Returns the same wrapper for a name on every call, so all users of a store share one cache
	 * and a write through any of them invalidates what the others read.
	 */
	@Override
	public synchronized IStore openStore(String name) throws StorageException {
		ReadCachingStore readCachingStore = openStores.get(name);

		if (readCachingStore == null) {
			IStore delegateStore = super.openStore(name);
			readCachingStore = new ReadCachingStore(delegateStore);
			openStores.put(name, readCachingStore);
		}

		return readCachingStore;
	}

	@Override
	public synchronized void removeStore(String storeName) throws StorageException {
		// The wrapper is dropped and its cache emptied before the delegate store is removed, so a
		// later open builds an empty cache and a caller still holding the old wrapper reads no
		// removed data from it.
		ReadCachingStore removed = openStores.remove(storeName);
		if (removed != null) {
			removed.invalidateFullCache();
		}
		super.removeStore(storeName);
	}
	
	/** Gets statistics showing how often the cache was used. */
	public synchronized String getHitAndMissStatistics() {
		StringBuilder buffer = new StringBuilder();
		// One line per open store, in HashMap order.
		openStores.forEach((storeName, store) -> buffer.append(storeName)
				.append(": ").append(store.getHitAndMissStatistics())
				.append("\n"));
		return buffer.toString();
	}

}
