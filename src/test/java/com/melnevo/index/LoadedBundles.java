package com.melnevo.index;

import java.lang.reflect.Method;

import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.core.cache.IndexCacheRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/**
 * The bundle contexts loaded in the test JVM the way the runner loads them before {@link MelnevoStarter#doRun()} (once
 * per JVM), with the key and index caches the start sets up, for tests of jobs the bundles register (file loaders,
 * storage migrators) without a started server.
 */
public final class LoadedBundles {

	/** The message broker of the index caches. */
	public static final IMessageBroker MESSAGE_BROKER = new LocalMessageBroker();

	/** Whether the bundles were loaded. */
	private static boolean loaded;

	/**
	 * Loads the bundles through the runner's own loading, sets the default key and initializes the index caches, as
	 * the start does, on the first call.
	 */
	public static synchronized void load() throws Exception {
		if (!loaded) {
			// loadBundles is a private static method of the runner, so it is reached by reflection
			// and invoked with a null receiver.
			Method loadBundles = SolmeRioRunnableBase.class.getDeclaredMethod("loadBundles");
			loadBundles.setAccessible(true);
			loadBundles.invoke(null);
			// Set after the bundles are loaded, before any storage is opened, as the start does.
			EncryptedStorageHandler.setPrimaryKey(MelnevoStarter.getDefaultKey());
			IndexCacheRegistry.INSTANCE.initializeCaches(MESSAGE_BROKER);
			// Set only after every step succeeded: a failure leaves it false, and the next call
			// repeats all steps.
			loaded = true;
		}
	}

	/**
	 * Returns a new in-memory storage whose global partition holds the global schema, as the start prepares it.
	 */
	public static IStorageSystemProvider createStorage() throws Exception {
		load();
		IStorageSystemProvider storage = new InMemoryStorageSystemProvider();
		// Without the global schema in the global partition, the storage is not prepared the way
		// the start prepares it.
		GlobalSchemaRegistry.getInstance().getSchema().save(storage.openStorageSystem(IndexUtils.GLOBAL_PARTITION));
		return storage;
	}
}
