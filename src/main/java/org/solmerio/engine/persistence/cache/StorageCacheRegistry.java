package org.solmerio.engine.persistence.cache;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.atteo.classindex.ClassIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Registry of all {@link StorageCacheBase}.
 * 
 * @see StorageCacheBase
 * @see StorageCacheProvider
 */
@SuppressWarnings("unchecked")
public class StorageCacheRegistry {

	/** List of methods that can be used to create new instances of all storage caches. */
	private final static List<SupplierWithException<StorageCacheBase, ReflectiveOperationException>> INDEX_CACHE_FACTORIES = new ArrayList<>();

	static {
		// Relies on the @IndexSubclasses annotation on StorageCacheBase; only indexed subclasses
		// are found.
		Iterable<Class<? extends StorageCacheBase>> storageCacheClasses = ClassIndex
				.getSubclasses(StorageCacheBase.class);
		for (Class<? extends StorageCacheBase> storageCacheClass : storageCacheClasses) {
			// exclude test classes
			if (storageCacheClass.getName().endsWith("Test")) {
				continue;
			}
			INDEX_CACHE_FACTORIES.add(() -> {
				try {
					// Needs a no-argument constructor; setAccessible allows it to be private.
					Constructor<? extends StorageCacheBase> constructor = storageCacheClass.getDeclaredConstructor();
					constructor.setAccessible(true);
					return constructor.newInstance();
				} catch (Throwable throwable) {
					// Any failure, checked or not, is rethrown as is, so callers can see errors
					// other than ReflectiveOperationException.
					throw rethrowUnchecked(throwable);
				}
			});
		}
	}

	/** Creates a new cache provider for all storage caches. */
	public synchronized static StorageCacheProvider createCacheProvider(IMessageBroker messageBroker) {
		return new StorageCacheProvider(INDEX_CACHE_FACTORIES, messageBroker);
	}

	/** Creates a new cache provider for all storage caches with a stand-alone message broker. */
	private static StorageCacheProvider createStandaloneGlobalCacheProvider() {
		return new StorageCacheProvider(INDEX_CACHE_FACTORIES, new LocalMessageBroker());
	}

	/** Creates a new cache provider bound to a new storage system name with a stand-alone message broker. */
	public synchronized static StorageCacheProvider.StorageSystemCacheProvider createStandaloneCacheProvider() {
		StorageCacheProvider cacheProvider = createStandaloneGlobalCacheProvider();
		// Every call builds a new provider with its own local broker, so caches are never shared
		// between results of this method.
		return cacheProvider.getCacheProvider("dummy");
	}

	/** Rethrows the given throwable without the compiler's checked exception handling. */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The unchecked cast to T is erased, so the original throwable is thrown unchanged; the
		// return type only lets callers write "throw".
		throw (T) thrown;
	}
}
