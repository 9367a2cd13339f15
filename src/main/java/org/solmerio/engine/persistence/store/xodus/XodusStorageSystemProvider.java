/*
 * Provides storage systems whose stores each live in a separate Xodus environment under the base
 * directory, all held in one shared map keyed by system name, a dash and store name.
 * XodusStorageSystem instances create environments lazily in openStore under a per-store lock,
 * while the provider's removal, close and info reporting walk that same map. Each new environment
 * holds a single Xodus store named after its environment id. The provider also answers capability
 * requests and logs exceptions from Xodus background threads.
 */
package org.solmerio.engine.persistence.store.xodus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.EnvironmentConfig;
import jetbrains.exodus.env.EnvironmentStatistics;
import jetbrains.exodus.env.Environments;
import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.exodus.management.Statistics;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;
import org.solmerio.engine.persistence.store.capability.ICompactionCapability;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.capability.RemovalCostCapability;
import org.solmerio.engine.persistence.store.util.StorageSystemIdManager;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Storage system provider backed by Xodus environments.
 */
public class XodusStorageSystemProvider implements IStorageSystemProvider, Thread.UncaughtExceptionHandler,
		IStorageInfoCapability {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The maximum amount of time to wait for a lock on the Xodus log files */
	private static final String LOG_LOCK_TIMEOUT_MS_PROPERTY_NAME = "com.melnevo.storage.xodus.log-lock-timeout-ms";
	/**
	 * Read once at class initialization from the system property, defaulting to 5000 ms; a
	 * non-numeric property value makes Integer.parseInt throw and class initialization fail.
	 */
	private static final int LOG_LOCK_TIMEOUT_MS = Integer.parseInt(System.getProperty(LOG_LOCK_TIMEOUT_MS_PROPERTY_NAME,
			Integer.toString(5000)));

	/**
	 * Open environments, one per store, keyed by the environment id.
	 */
	private final Map<String, Environment> environmentMap = new ConcurrentHashMap<>();

	/** Environment base dir */
	private final File baseDir;
	/** The cache area of the memory, measured in MB */
	private final int cacheSizeMB;
	/** Max log file size, measured in MB */
	private final int logFileSizeMB;

	/** The max size of a particular log file, measured in MB. */
	public static final String LOG_FILE_SIZE_KEY = "log-file-size-mb";
	public static final int LOG_FILE_SIZE_DEFAULT_MB = 512;

	/** Create */
	public XodusStorageSystemProvider(File dir, int cacheSizeMB, int logFileSizeMB) throws StorageException {
		StorageSystemBase.ensureStorageDirectoryExists(dir);
		this.baseDir = dir;
		this.cacheSizeMB = cacheSizeMB;
		this.logFileSizeMB = logFileSizeMB;
	}

	@Override
	public synchronized IStorageSystem openStorageSystem(String storageSystemName) {
		// Each call returns a new wrapper; wrappers for the same name share open environments only
		// through environmentMap.
		return new XodusStorageSystem(storageSystemName);
	}

	private static @NonNull String getEnvironmentId(String storageSystemName, String storeName) {
		// Example: system "p1" and store "index" give "p1-index", which is the map key, the
		// subdirectory under baseDir and the name of the store created inside that environment.
		return storageSystemName + "-" + storeName;
	}

	@Override
	public synchronized void removeStorageSystem(String storageSystemName) throws StorageException {
		// The id mapping is removed first, then every environment whose key starts with the system
		// name plus a dash is closed and its directory deleted.
		StorageSystemIdManager.getInstance().removeStorageSystem(storageSystemName);
		// The matching keys are collected with toList first, so entries are removed from the map
		// while iterating a separate list, not the live key set.
		for (String envName : environmentMap.keySet().stream()
				.filter(id -> id.startsWith(storageSystemName + "-")).toList()) {
			Environment env = environmentMap.remove(envName);
			// Another thread may already have removed this entry through removeStore, which does
			// not synchronize on the provider; then there is nothing to close.
			if (env == null) {
				continue;
			}

			// The environment is closed before its files are deleted; an IOException from deletion
			// ends the loop, leaving later matching environments in the map.
			waitForPendingTransactionsAndClose(env);

			try {
				FileSystemUtils.deleteRecursively(Paths.get(env.getLocation()));
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
	}

	/**
	 * Closes the environment inside an exclusive transaction once all pending
	 * transactions have finished.
	 */
	private static void waitForPendingTransactionsAndClose(Environment env) {
		// Blocks until running transactions finish. The exclusive transaction keeps new ones out
		// while the environment closes.
		env.executeInExclusiveTransaction(t -> env.close());
	}

	@Override
	public void close() throws StorageException {
		try {
			for (Environment env : this.environmentMap.values()) {
				// Environments already closed are skipped; the first failing close stops the loop
				// and is wrapped in a StorageException.
				if (env.isOpen()) {
					env.close();
				}
			}
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		// Capability classes are compared by identity; any class not listed here yields an empty
		// Optional.
		if (capability == RemovalCostCapability.class) {
			return Optional.of((T) new RemovalCostCapability(true, true));
		} else if (capability == IStorageInfoCapability.class || capability == ICompactionCapability.class) {
			return Optional.of((T) this);
		} else {
			return Optional.empty();
		}
	}

	/** Logs exceptions occurring in xodus background threads. */
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		LOGGER.atError().withThrowable(e).log("Had exception in database background thread {}: {}", thread.getName(),
				e.getMessage());
	}

	/**
	 * Returns statistics and the number of entries per store for all open
	 * environments.
	 */
	@Override
	public String getStorageInfo() {
		StringBuilder builder = new StringBuilder("Xodus Storage Backend\n");
		// Iterating a ConcurrentHashMap is weakly consistent, so environments opened or removed
		// during the report may or may not appear.
		for (Map.Entry<String, Environment> entry : this.environmentMap.entrySet()) {
			Environment storeEnvironment = entry.getValue();
			builder.append("\nStats for storage system: ").append(entry.getKey())
					.append("=========================\n").append("\n");
			Statistics statistics = storeEnvironment.getStatistics();
			for (EnvironmentStatistics.Type e : EnvironmentStatistics.Type.values()) {
				builder.append(e.id).append(": ").append(statistics.getStatisticsItem(e).getTotal()).append(" (Mean: ")
						.append(statistics.getStatisticsItem(e).getMean()).append(")\n");
			}

			builder.append("\nStores with number of entries:\n");
			storeEnvironment.executeInReadonlyTransaction(txn -> {
				for (String storeName : CollectionUtils.sort(storeEnvironment.getAllStoreNames(txn))) {
					// USE_EXISTING opens each store as it is, with names taken from
					// getAllStoreNames in the same read-only transaction.
					Store store = storeEnvironment.openStore(storeName, StoreConfig.USE_EXISTING, txn);
					builder.append(storeName).append(": ").append(store.count(txn)).append("\n");
				}
			});
		}
		return builder.toString();
	}

	/** Returns the {@link Environment} for the given combination. */
	@VisibleForTesting
	public Environment getEnvironmentForStore(String storageSystemName, String storeName) {
		// Returns null when no environment has been opened for that pair through this provider.
		return environmentMap.get(getEnvironmentId(storageSystemName, storeName));
	}


	@Override
	public void warmUpStorageSystem(InternalProjectId internalProjectId) throws StorageException {
		IStorageSystem projectStorageSystem = openStorageSystem(internalProjectId);
		// The schema is loaded bypassing the cache; a missing schema fails the assertion instead
		// of warming up nothing.
		IndexSchema schema = IndexSchema.load(projectStorageSystem, IndexSchemaCache.UNCACHED_ACCESS);
		CCSMAssert.isNotNull(schema, "Expecting schema to be present for storage system " + internalProjectId);
		// Open every store listed in the schema so that its environment is created upfront
		for (String storeName : schema.getEntryNames()) {
			projectStorageSystem.openStore(storeName);
		}
	}

	/** A storage system backed by a collection of environments. */
	private class XodusStorageSystem implements IStorageSystem {

		/**
		 * Read in createEnvironment through Integer.getInteger with default 0 and passed to
		 * setEnvMonitorTxnsTimeout.
		 */
		private static final String XODUS_ENV_MONITOR_TXNS_TIMEOUT_MS_PROPERTY = "com.melnevo.xodus.env-monitor.txns-timeout-ms";

		/** Name of this storage system. */
		private final String storageSystemName;

		private final int storageSystemId;

		/** {@link ILockProvider} used to create {@link Store}s. */
		private final ILockProvider lockProvider = new LocalLockProvider();

		private XodusStorageSystem(String storageSystemName) {
			this.storageSystemName = storageSystemName;
			// Obtained from the shared StorageSystemIdManager at construction, so opening a
			// storage system registers its name before any store is opened.
			this.storageSystemId = StorageSystemIdManager.getInstance().getOrCreateId(this.storageSystemName);
		}

		@Override
		public IStore openStore(String storeName) throws StorageException {
			String id = getEnvironmentId(storageSystemName, storeName);
			// The unlocked containsKey is a fast path; the second check under the per-store lock
			// keeps two threads from both creating an environment for the same id and opening the
			// same directory twice.
			if (!environmentMap.containsKey(id)) {
				Lock lock = lockProvider.obtainLock(getLockName(storageSystemName, storeName));
				try {
					lock.lock();
					if (!environmentMap.containsKey(id)) {
						environmentMap.put(id, createEnvironment(id));
					}
				} finally {
					lock.unlock();
				}
			}

			// Each call builds a new XodusStore over the shared environment and passes along this
			// system's lock provider.
			return new XodusStore(environmentMap.get(id), lockProvider, storeName, storageSystemName);
		}

		@Override
		public void removeStore(String storeName) throws StorageException {
			Lock lock = lockProvider.obtainLock(getLockName(storageSystemName, storeName));
			try {
				lock.lock();
				String environmentId = getEnvironmentId(storageSystemName, storeName);
				// A store never opened in this process gets an environment created first, so its
				// location is known and its directory can be deleted.
				if (!environmentMap.containsKey(environmentId)) {
					environmentMap.put(environmentId, createEnvironment(environmentId));
				}

				Environment environment = environmentMap.remove(environmentId);
				// Garbage collection is turned off before closing so it does not keep working on
				// log files about to be deleted.
				environment.getEnvironmentConfig().setGcEnabled(false);
				environment.close();
				File directory = new File(environment.getLocation());
				FileSystemUtils.deleteRecursively(directory);
			} catch (Exception e) {
				// Any failure, including environment creation or deletion, is wrapped in a
				// StorageException, and the lock is released in finally.
				throw new StorageException(e);
			} finally {
				lock.unlock();
			}
		}

		private Environment createEnvironment(String id) throws StorageException {
			Environment env;
			try {
				// cacheSizeMB is converted to bytes for setMemoryUsage, while setLogFileSize takes
				// kibibytes, so the default 512 MB becomes 524288 KiB; forced close lets close
				// proceed while transactions are still open.
				env = Environments.newInstance(new File(baseDir, id), new EnvironmentConfig()
						.setEnvMonitorTxnsTimeout(Integer.getInteger(XODUS_ENV_MONITOR_TXNS_TIMEOUT_MS_PROPERTY, 0))
						.setMemoryUsage(ByteUnit.MEBIBYTES.toBytes(cacheSizeMB))
						.setLogFileSize(ByteUnit.MEBIBYTES.toKibiBytes(logFileSizeMB)).setEnvCloseForcedly(true)
						.setLogLockTimeout(LOG_LOCK_TIMEOUT_MS).setProfilerEnabled(false));
			} catch (RuntimeException e) {
				// Only runtime exceptions from Environments.newInstance are wrapped here; the
				// store creation below is outside this try.
				throw new StorageException(e);
			}

			// Creates the environment's single store, named after the environment id, without
			// duplicate keys and with key prefixing, inside an exclusive transaction.
			env.executeInExclusiveTransaction(
					transaction -> env.openStore(id, StoreConfig.WITHOUT_DUPLICATES_WITH_PREFIXING, transaction, true));
			return env;
		}

		/**
		 * Returns the name of the lock guarding creation and removal of the given
		 * store.
		 */
		private static String getLockName(String storageSystemName, String storeName) {
			// Example: system "p1" and store "index" give "Store creation lock: p1/index";
			// openStore and removeStore use the same name, so creating and removing one store
			// exclude each other.
			return "Store creation lock: " + storageSystemName + "/" + storeName;
		}

		@Override
		public int getStorageSystemId() {
			return this.storageSystemId;
		}

	}



}
