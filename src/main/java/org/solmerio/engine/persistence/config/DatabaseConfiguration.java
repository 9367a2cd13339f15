package org.solmerio.engine.persistence.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.leveldb.LevelDBStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.rocksdb.RocksDBStorageSystemProvider;
import org.solmerio.engine.persistence.store.xodus.XodusStorageSystemProvider;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/** Configuration for the database. */
public class DatabaseConfiguration {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The default database to use if none specified. */
	private static final String DEFAULT_DATABASE = EDatabaseType.MEMORY.name();

	/** Name of the database property key */
	private static final String DATABASE_KEY = "database.type";

	/** Name of the sharding key */
	private static final String SHARDING_KEY = "database.sharding";

	/** Name of the storage directory key */
	private static final String STORAGE_DIRECTORY_KEY = "database.directory";

	/** The default storage directory. */
	private static final String DEFAULT_STORAGE_DIRECTORY = "storage";

	/** Name of the cache size key in MB */
	private static final String CACHE_SIZE_KEY = "database.cache-size";

	/** The default cache size in MB (0.5 GB). */
	private static final String DEFAULT_CACHE_SIZE = "512";

	/** Prefix for the details settings. */
	private static final String DETAILS_PREFIX = "database.details.";

	/** The type of database to use. */
	private final EDatabaseType databaseType;

	/** Specifies sharding behavior. */
	private final @Nullable String shardingDescription;

	/** The directory for storage. */
	private final File storageDirectory;

	/** The cache size in MB. */
	private final int cacheSizeMB;

	/** Maps detail options (e.g. "log-file-size-mb") to their values */
	private final UnmodifiableMap<String, String> detailSettings;

	/** Constructor */
	public DatabaseConfiguration(EDatabaseType databaseType, @Nullable String shardingDescription,
			File storageDirectory, int cacheSizeMB, Map<String, String> detailSettings) {
		CCSMAssert.isNotNull(databaseType, () -> String.format("Expected \"%s\" to be not null", "databaseType"));
		CCSMAssert.isNotNull(storageDirectory,
				() -> String.format("Expected \"%s\" to be not null", "storageDirectory"));
		CCSMAssert.isNotNull(detailSettings, () -> String.format("Expected \"%s\" to be not null", "detailSettings"));
		this.databaseType = databaseType;
		this.shardingDescription = shardingDescription;
		this.storageDirectory = storageDirectory;
		this.cacheSizeMB = cacheSizeMB;
		// The map is copied before wrapping, so later changes by the caller do not reach this
		// configuration.
		this.detailSettings = CollectionUtils.asUnmodifiable(new HashMap<>(detailSettings));
	}

	/**
	 * Reads the configuration from the given properties.
	 */
	public static DatabaseConfiguration readFromProperties(Properties properties) throws ConfigurationException {
		// With no type set, the in-memory database is used.
		String databaseTypeName = properties.getProperty(DATABASE_KEY, DEFAULT_DATABASE);
		// Matching ignores case, so "rocksdb" and "ROCKSDB" both work.
		EDatabaseType databaseType = EnumUtils.valueOfIgnoreCase(EDatabaseType.class, databaseTypeName);
		if (databaseType == null) {
			throw new IllegalArgumentException("Invalid database type: " + databaseTypeName
					+ ". Valid database types are " + StringUtils.concat(EDatabaseType.values(), ", ").toLowerCase());
		}
		// A missing sharding key becomes an empty string, which getShardingDescription reports as
		// absent.
		String shardingDescription = properties.getProperty(SHARDING_KEY, "");
		File storageDirectory = new File(properties.getProperty(STORAGE_DIRECTORY_KEY, DEFAULT_STORAGE_DIRECTORY))
				.getAbsoluteFile();
		// Done before any database is opened, so a storage directory written by another type is
		// rejected early; it may also write the type marker file.
		DatabaseTypeChecker.checkDatabaseType(storageDirectory, databaseType.name());

		// Negative or non-numeric values fail with a ConfigurationException; 0 is accepted.
		int cacheSizeMB = extractIntegerParameter(properties, CACHE_SIZE_KEY, DEFAULT_CACHE_SIZE);

		// "database.details.log-file-size-mb" is stored under the key "log-file-size-mb".
		Map<String, String> detailSettings = properties.stringPropertyNames().stream()
				.filter(key -> key.startsWith(DETAILS_PREFIX))
				.collect(Collectors.toMap(key -> StringUtils.stripPrefix(key, DETAILS_PREFIX), properties::getProperty));

		return new DatabaseConfiguration(databaseType, shardingDescription, storageDirectory, cacheSizeMB,
				detailSettings);
	}

	/** Logs the config settings for the storages */
	public void logConfigSettings() {
		EDatabaseType dbType = getDatabaseType();
		LOGGER.info("Using storage: '" + dbType.getDescription() + "'");
		if (dbType.isLocalDiskBased()) {
			LOGGER.info("Using storage directory: '" + getStorageDirectory().getAbsolutePath() + "'");
		}
		LOGGER.info("Using cache size of " + getCacheSizeMB() + "MB");
	}

	/** Extract an integer configuration parameter */
	public static int extractIntegerParameter(Properties properties, String propertyKey,
			String defaultValue) throws ConfigurationException {
		String stringValue = properties.getProperty(propertyKey, defaultValue);
		String errorMessage = "Invalid value for '" + propertyKey + "': " + stringValue;
		try {
			int value = Integer.parseInt(stringValue);
			// Only negative values are rejected; the parsed value is not checked against any upper
			// bound.
			if (value < 0) {
				throw new ConfigurationException(errorMessage);
			}
			return value;
		} catch (NumberFormatException e) {
			throw new ConfigurationException(errorMessage, e);
		}
	}

	/** Returns the cache size in MB. */
	public int getCacheSizeMB() {
		return cacheSizeMB;
	}

	/** Returns the database type. */
	public EDatabaseType getDatabaseType() {
		return databaseType;
	}

	/** Returns the sharding description. */
	public Optional<String> getShardingDescription() {
		// Both null and empty count as no sharding.
		return Optional.ofNullable(shardingDescription).filter(Predicate.not(StringUtils::isEmpty));
	}

	/** Returns the storage directory. */
	public File getStorageDirectory() {
		return storageDirectory;
	}

	/** Sets the database type. */
	public DatabaseConfiguration withDatabaseType(EDatabaseType databaseType) {
		return new DatabaseConfiguration(databaseType, shardingDescription, storageDirectory, cacheSizeMB,
				detailSettings);
	}

	/** Sets the storage directory. */
	public DatabaseConfiguration withStorageDirectory(File storageDirectory) {
		return new DatabaseConfiguration(databaseType, shardingDescription, storageDirectory, cacheSizeMB,
				detailSettings);
	}

	/** Sets the configuration so that a temporary store is used. */
	public DatabaseConfiguration withTemporaryStore(File storageDirectory) {
		// use a fifth of the cache size, but at least 100 MB
		int updatedCacheSize = Math.max(cacheSizeMB / 5, 100);
		// Sharding is dropped for a temporary store.
		return new DatabaseConfiguration(databaseType, null, storageDirectory, updatedCacheSize,
				detailSettings);
	}

	/** Creates the storage system provider described */
	public IStorageSystemProvider createStorageSystemProvider(int workerCount) throws StorageException {
		return databaseType.createStorageSystemProvider(this, workerCount);
	}

	/**
	 * The available types of databases.
	 */
	public enum EDatabaseType {

		/** Storage system doesn't use persistence, just store all data in memory. */
		MEMORY("In-memory implementation without persistence.", false) {

			@Override
			protected IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
					int workerCount) {
				return new InMemoryStorageSystemProvider();
			}
		},

		/** Create a LevelDB based {@link IStorageSystemProvider}. */
		LEVELDB("LevelDB using native libraries.", true) {
			@Override
			protected IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
					int workerCount) throws StorageException {
				return new LevelDBStorageSystemProvider(configuration.getStorageDirectory(),
						configuration.getCacheSizeMB());
			}
		},

		/** Create a RocksDB based {@link IStorageSystemProvider}. */
		ROCKSDB("RocksDB using native libraries.", true) {
			@Override
			protected IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
					int workerCount) throws StorageException {
				try {
					// A missing or incompatible native library shows up as UnsatisfiedLinkError
					// and is logged, printed and rethrown as a RuntimeException.
					return new RocksDBStorageSystemProvider(configuration.getStorageDirectory(),
							configuration.getCacheSizeMB(), configuration.detailSettings);
				} catch (UnsatisfiedLinkError e) {
					String errorMessage = SystemUtils.getUnsatisfiedLinkageErrorMessage("RocksDB");
					LOGGER.error(errorMessage, e);
					System.err.println(errorMessage);
					throw new RuntimeException(errorMessage, e);
				}
			}
		},

		/** Create an Xodus based {@link IStorageSystemProvider}. */
		XODUS("Xodus in-process pure java database", true) {
			@Override
			protected IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
					int workerCount) throws StorageException {
				// The log file size comes from the details settings and defaults to 512; a
				// non-numeric value throws NumberFormatException.
				return new XodusStorageSystemProvider(configuration.getStorageDirectory(),
						configuration.getCacheSizeMB(),
						Integer.parseInt(
								configuration.detailSettings.getOrDefault("log-file-size-mb", Integer.toString(512))));
			}
		};

		/** The description */
		private final String description;

		/** Whether the database is on the local disk. */
		private final boolean localDiskBased;

		/** Constructor */
		EDatabaseType(String description, boolean localDiskBased) {
			this.description = description;
			this.localDiskBased = localDiskBased;
		}

		/** Returns the description */
		public String getDescription() {
			return description;
		}

		/** Returns whether the database is on the local disk. */
		public boolean isLocalDiskBased() {
			return localDiskBased;
		}

		/** Creates the storage system provider described by this enum. */
		protected abstract IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
				int workerCount) throws StorageException;

		/** Find the database type with the given name. */
		public static EDatabaseType of(String databaseTypeName) {
			EDatabaseType databaseType = EnumUtils.valueOfIgnoreCase(EDatabaseType.class, databaseTypeName);
			if (databaseType == null) {
				throw new IllegalArgumentException("Invalid database type: " + databaseTypeName
						+ ". Valid database types are " + StringUtils.concat(values(), ", ").toLowerCase());
			}
			return databaseType;
		}
	}
}
