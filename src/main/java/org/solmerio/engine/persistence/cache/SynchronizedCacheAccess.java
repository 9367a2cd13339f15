package org.solmerio.engine.persistence.cache;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Wrapper around a {@link StorageCacheBase} that makes it synchronized. This allows fetching of values and
 * invalidation consistently across all cache instances on different backends or threads.
 */
public class SynchronizedCacheAccess<CACHE extends StorageCacheBase> {

	private final IMessageBroker messageBroker;
	private final String storageSystemName;

	/** Instance of the enclosed cache. */
	private final CACHE indexCache;

	/** Constructor. */
	public SynchronizedCacheAccess(CACHE indexCache, String storageSystemName, IMessageBroker messageBroker) {
		this.indexCache = indexCache;
		this.storageSystemName = storageSystemName;
		this.messageBroker = messageBroker;
	}

	/**
	 * Applies atomic and synchronized cache value fetch, holding the lock of the cache while the given access runs.
	 */
	public <VALUE> VALUE getOrUpdate(FunctionWithException<CACHE, VALUE, StorageException> cacheAccess)
			throws StorageException {
		// The lock is the cache instance itself, the same one every wrapper of this cache uses, so
		// reads and updates do not interleave.
		synchronized (indexCache) {
			return cacheAccess.apply(indexCache);
		}
	}

	/**
	 * Invalidates this cache instance, as well as the cache instances bound to other backends.
	 */
	public void invalidate(String reason) {
		// The local instance is invalidated directly; the message informs the other backends that
		// listen on this channel.
		indexCache.invalidateThreadSafe();
		messageBroker.sendMessage(
				StorageCacheProvider.buildMessageChannelId(storageSystemName, indexCache.getClass()),
				reason);
	}

}
