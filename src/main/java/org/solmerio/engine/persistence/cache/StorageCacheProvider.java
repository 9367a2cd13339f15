package org.solmerio.engine.persistence.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Provider for all storage cache instances. Cache instances are bound to their corresponding storage system.
 */
public class StorageCacheProvider {

	/** Channel on which cache invalidation requests are sent. */
	private static final String CACHE_INVALIDATION_SEND_CHANNEL = "cache-provider-invalidation";

	/**
	 * Keyed by the runtime class of a sample instance built once per factory, so getCache can only
	 * find a factory whose instances have exactly that class.
	 */
	private final Map<Class<? extends StorageCacheBase>, SupplierWithException<StorageCacheBase, ReflectiveOperationException>> cacheFactoriesByClass = new HashMap<>();
	/**
	 * First key is the storage system name, second the cache class; at most one cache instance
	 * exists per pair.
	 */
	private final TwoDimHashMap<String, Class<? extends StorageCacheBase>, StorageCacheBase> cachesByStorageSystemAndCacheClass = new TwoDimHashMap<>();

	private final IMessageBroker messageBroker;

	/** Constructor. */
	StorageCacheProvider(List<SupplierWithException<StorageCacheBase, ReflectiveOperationException>> cacheFactories,
			IMessageBroker messageBroker) {
		// Each factory is invoked once here only to learn its class; that sample instance is then
		// discarded.
		cacheFactories.forEach(factory -> {
			try {
				cacheFactoriesByClass.put(factory.get().getClass(), factory);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		this.messageBroker = messageBroker;
	}

	/** Invalidates all caches. */
	public synchronized void invalidateCaches() {
		// getFirstKeys only covers storage systems that already created a cache; systems with no
		// cache are skipped.
		cachesByStorageSystemAndCacheClass.getFirstKeys().forEach(this::invalidateCachesForStorageSystem);
	}

	/** Returns a bound cache provider for the given storage system. */
	public StorageSystemCacheProvider getCacheProvider(String storageSystemName) {
		return new StorageSystemCacheProvider(storageSystemName);
	}

	/** Builds the channel ID on which cache invalidation messages are sent. */
	public static String buildMessageChannelId(String storageSystemName, Class<? extends StorageCacheBase> cacheClass) {
		return CACHE_INVALIDATION_SEND_CHANNEL + "/" + storageSystemName + "/" + cacheClass.getName();
	}

	/** Invalidates all caches for the given storage system. */
	private synchronized void invalidateCachesForStorageSystem(String storageSystemName) {
		// A storage system that never created a cache has no second map, so nothing is invalidated
		// or sent for it.
		Optional.ofNullable(cachesByStorageSystemAndCacheClass.getSecondMap(storageSystemName))
				.ifPresent(cachesByClass -> cachesByClass.forEach((cacheClass, cache) -> {
					// invalidate this instance
					cache.invalidateThreadSafe();

					// notify all instances of this cache in other backends
					messageBroker.sendMessage(buildMessageChannelId(storageSystemName, cacheClass),
							// human readable reason message
							"Invalidation of all caches for storage system: " + storageSystemName);
				}));
	}

	/** Cache provider bound to a storage system. */
	public class StorageSystemCacheProvider {

		private final String storageSystemName;

		/** Constructor. */
		private StorageSystemCacheProvider(String storageSystemName) {
			this.storageSystemName = storageSystemName;
		}

		/** Returns the cache for the given class, creating it if needed. */
		private <T extends StorageCacheBase> T getCache(Class<T> cacheClass) {
			// Locking the outer provider makes lookup and creation one step, so two threads cannot
			// create two caches for the same pair.
			synchronized (StorageCacheProvider.this) {
				StorageCacheBase cache = cachesByStorageSystemAndCacheClass.getValue(storageSystemName, cacheClass);
				if (cache == null) {
					try {
						// Throws a NullPointerException if no factory was registered for this
						// exact class.
						cache = cacheFactoriesByClass.get(cacheClass).get();
					} catch (ReflectiveOperationException e) {
						throw new RuntimeException("Error creating cache " + cacheClass, e);
					}
					// The listener is registered before the cache is published in the map, so a
					// cache is never reachable without its invalidation listener.
					bindMessageBroker(cache);

					cachesByStorageSystemAndCacheClass.putValue(storageSystemName, cacheClass, cache);
				}
				// The factory was found by this class, so the cast holds unless the factory starts
				// returning another type.
				return CCSMAssert.checkedCast(cache, cacheClass);
			}
		}

		/** Registers a listener that invalidates the cache when an invalidation message arrives. */
		private void bindMessageBroker(StorageCacheBase cache) {
			synchronized (StorageCacheProvider.this) {
				// The channel uses the runtime class, matching the key used by senders, so every
				// backend with the same storage system name receives the message.
				messageBroker.registerListener(buildMessageChannelId(storageSystemName, cache.getClass()),
						message -> cache.invalidateThreadSafe());
			}
		}

		/**
		 * Returns the cache synchronized accessor for the given class. This accessor is aligned with other users of the
		 * same cache.
		 */
		public <T extends StorageCacheBase> SynchronizedCacheAccess<T> getCacheAccess(Class<T> cacheClass) {
			// Each call returns a new wrapper around the shared cache instance, so all wrappers
			// lock the same object.
			return new SynchronizedCacheAccess<>(getCache(cacheClass), storageSystemName, messageBroker);
		}

		/** Invalidates all caches bound to the storage system of this provider. */
		public void invalidateCaches() {
			synchronized (StorageCacheProvider.this) {
				invalidateCachesForStorageSystem(storageSystemName);
			}
		}
	}
}
