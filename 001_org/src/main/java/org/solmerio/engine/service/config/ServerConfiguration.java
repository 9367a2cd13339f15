package org.solmerio.engine.service.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.cassandra.CassandraStorageSystem;
import org.solmerio.engine.persistence.store.leveldb.LevelDBStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Parsed representation of properties configuration settings. */
public class ServerConfiguration {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(ServerConfiguration.class);

	/** HTTP Server port number key */
	private static final String SERVER_PORT_KEY = "server.port";

	/** Default number for server port */
	private static final int DEFAULT_SERVER_PORT = 8080;

	/** Key for URL prefix */
	private static final String URL_PREFIX_KEY = "server.urlprefix";

	/** Default prefix is an empty path */
	private static final String DEFAULT_URL_PREFIX = "";

	/** Bind hostname key */
	private static final String HOSTNAME_KEY = "server.bind-hostname";

	/** Database key */
	private static final String DATABASE_KEY = "database.type";

	/** Default database storage */
	private static final String DEFAULT_DATABASE = EDatabaseType.MEMORY.name();

	/** Storage directory key */
	private static final String STORAGE_DIRECTORY_KEY = "database.directory";

	/** Default storage directory. */
	private static final String DEFAULT_STORAGE_DIRECTORY = "storage";

	/** Custom checks directory key. */
	private static final String CUSTOM_CHECK_DIRECTORY_KEY = "custom-checks.dir";

	/** Default setting for custom checks directory. */
	private static final String DEFAULT_CUSTOM_CHECK_DIRECTORY = "custom-checks";

	/** Cache size key. */
	private static final String CACHE_SIZE_KEY = "database.cache-size";

	/** Default cache size [mb]. This is equal to 0.5gb */
	private static final String DEFAULT_CACHE_SIZE = "512";

	/** Key for number of workers. */
	private static final String NUM_WORKERS_KEY = "engine.workers";

	/** Default number of workers using a single CPU as basis. */
	private static final String DEFAULT_NUM_WORKERS = "1";

	/** Cassandra port key. */
	private static final String CASSANDRA_PORT_KEY = "cassandra.port";

	/** Default service log level. */
	private static final ELogLevel DEFAULT_SERVICE_LOGLEVEL = ELogLevel.WARN;

	/** Servicelog log level key. */
	private static final String SERVICELOG_LOGLEVEL = "servicelog.loglevel";

	/** Servicelog log user key. */
	private static final String SERVICELOG_LOGUSER = "servicelog.loguser";

	/** Port for https */
	private static final String HTTPS_PORT_KEY = "https.port";

	/** Path to the java keystore for https */
	private static final String HTTPS_KEYSTORE_PATH_KEY = "https.keystore-path";

	/** Password for the java keystore for https */
	private static final String HTTPS_KEYSTORE_PASSWORD_KEY = "https.keystore-password";

	/** Alias of the certificate to include in the keystore */
	private static final String HTTPS_CERTIFICATE_ALIAS_KEY = "https.certificate-alias";

	/**
	 * Invalid port number. We set the port to this value after reading the
	 * config and if it is set to 0 later on we know it was not set in the
	 * config.
	 */
	public static final int INVALID_PORT = 0;

	/**
	 * Creates a {@link ServerConfiguration} instance from settings in the given
	 * Java properties file.
	 */
	public static ServerConfiguration loadFromPropertiesFile(File propertiesFile)
			throws IOException, ConfigurationException {
		// The stream is closed even when loading or validation throws.
		try (InputStream inputStream = new FileInputStream(propertiesFile)) {
			Properties properties = new Properties();

			properties.load(inputStream);

			return createFromProperties(properties);
		}
	}

	/** Returns default configuration to be used. */
	public static ServerConfiguration defaultConfiguration() throws ConfigurationException {
		// An empty property set gives every default: HTTP on 8080, HTTPS off, in-memory database,
		// a 512 MB cache, 1 worker, Cassandra port 9160 and log level WARN.
		return createFromProperties(new Properties());
	}

	/** Creates a {@link ServerConfiguration} instance from given properties */
	private static ServerConfiguration createFromProperties(Properties properties) throws ConfigurationException {
		ServerConfiguration config = new ServerConfiguration();

		// Basic settings are read first, so a port error is thrown before database or logging
		// values are read. A bad database type or log level raises IllegalArgumentException, not
		// ConfigurationException.
		config.initBasicServerSettings(properties);
		config.initDatabase(properties);
		config.initLogging(properties);

		return config;
	}

	/**
	 * Configures server settings.
	 *
	 * @throws ConfigurationException
	 *             if the configuration was invalid.
	 */
	private void initBasicServerSettings(Properties properties) throws ConfigurationException {

		// Because the default is 8080, this is INVALID_PORT (0) only if server.port is explicitly
		// set to 0.
		port = extractPort(properties, SERVER_PORT_KEY, DEFAULT_SERVER_PORT);

		// A default of 0 leaves HTTPS disabled unless https.port is set.
		httpsPort = extractPort(properties, HTTPS_PORT_KEY, INVALID_PORT);

		// The keystore path, password and alias are read and required only with HTTPS enabled;
		// otherwise they stay null.
		if (httpsPort != INVALID_PORT) {
			keyStorePath = extractStringParameter(properties, HTTPS_KEYSTORE_PATH_KEY);
			keyStorePassword = extractStringParameter(properties, HTTPS_KEYSTORE_PASSWORD_KEY);
			certificateAlias = extractStringParameter(properties, HTTPS_CERTIFICATE_ALIAS_KEY);
		}

		// port and httpsPort are invalid iff not set in config
		if (port == INVALID_PORT && httpsPort == INVALID_PORT) {
			// Reached only when server.port is set to 0 and https.port is missing or 0.
			throw new ConfigurationException("Must either set " + SERVER_PORT_KEY + " or " + HTTPS_PORT_KEY);
		}

		// Unlike the storage directory, this path is not made absolute and stays relative to the
		// working directory.
		customChecksDirectory = new File(
				properties.getProperty(CUSTOM_CHECK_DIRECTORY_KEY, DEFAULT_CUSTOM_CHECK_DIRECTORY));

		urlPrefix = properties.getProperty(URL_PREFIX_KEY, DEFAULT_URL_PREFIX);
		// This is null when unset, and logConfigSettings then skips it.
		hostname = properties.getProperty(HOSTNAME_KEY);
		// Zero is accepted here, since only negative or non-numeric values are rejected.
		numWorkers = extractIntegerParameter(properties, NUM_WORKERS_KEY, DEFAULT_NUM_WORKERS);
	}

	/**
	 * Extracts a string parameter validating that a non-empty value was given.
	 *
	 */
	private static String extractStringParameter(Properties properties, String key) throws ConfigurationException {
		String value = properties.getProperty(key);
		// A missing key and an empty value are both rejected.
		if (StringUtils.isEmpty(value)) {
			throw new ConfigurationException("Expected non-empty value for: " + key);
		}
		return value;
	}

	/** Configures database settings. */
	private void initDatabase(Properties properties) throws ConfigurationException {
		String databaseTypeName = properties.getProperty(DATABASE_KEY, DEFAULT_DATABASE);
		// Matching ignores case, so "leveldb" and "LEVELDB" both select LEVELDB. An unknown name
		// yields null.
		databaseType = EnumUtils.valueOfIgnoreCase(EDatabaseType.class, databaseTypeName);
		if (databaseType == null) {
			// The message lists the valid type names in lower case, matching the form used in the
			// properties file.
			throw new IllegalArgumentException("Invalid database type: " + databaseTypeName
					+ ". Valid database types are " + StringUtils.concat(EDatabaseType.values(), ", ").toLowerCase());
		}

		// A relative path is resolved against the working directory once, at load time.
		storageDirectory = new File(properties.getProperty(STORAGE_DIRECTORY_KEY, DEFAULT_STORAGE_DIRECTORY))
				.getAbsoluteFile();

		cacheSizeMB = extractIntegerParameter(properties, CACHE_SIZE_KEY, DEFAULT_CACHE_SIZE);
		// Unlike the HTTP ports, this does not go through extractPort, so values above 65535 are
		// not rejected.
		cassandraPort = extractIntegerParameter(properties, CASSANDRA_PORT_KEY, Integer.toString(9160));
	}

	/** Configures (service-)logging settings. */
	private void initLogging(Properties properties) {
		String logLevelProperty = properties.getProperty(SERVICELOG_LOGLEVEL, DEFAULT_SERVICE_LOGLEVEL.name());
		// Like the database type, the log level name is matched ignoring case.
		serviceLogLevel = EnumUtils.valueOfIgnoreCase(ELogLevel.class, logLevelProperty);
		if (serviceLogLevel == null) {
			throw new IllegalArgumentException("Unknown log level: " + logLevelProperty);
		}
		// Only "true", in any case, gives true. Any other value, such as "yes", gives false.
		serviceLogIncludeUsers = Boolean.valueOf(properties.getProperty(SERVICELOG_LOGUSER, "false"));
	}

	/** Extracts port property and converts to integer. */
	private static int extractPort(Properties properties, String key, int defaultPort) throws ConfigurationException {
		int port = extractIntegerParameter(properties, key, String.valueOf(defaultPort));

		// 0x10000 is 65536, so ports 0 to 65535 pass. Negatives were already rejected, and 0
		// passes through as the "not set" marker.
		if (port < 0x10000) {
			return port;
		}
		throw new ConfigurationException("Invalid port: " + port);
	}

	/**
	 * Extracts a non-negative integer property, using the given default if not
	 * set.
	 *
	 * @throws ConfigurationException
	 *             if the value was invalid, e.g., negative or non-numeric.
	 */
	private static int extractIntegerParameter(Properties properties, String propertyKey, String defaultValue)
			throws ConfigurationException {
		String stringValue = properties.getProperty(propertyKey, defaultValue);

		try {
			// Trailing whitespace left in a property value makes this fail, e.g. "8080 ".
			int value = Integer.parseInt(stringValue);
			if (value < 0) {
				throw new ConfigurationException("Invalid value for '" + propertyKey + "': " + stringValue);
			}
			return value;
		} catch (NumberFormatException e) {
			throw new ConfigurationException("Invalid value for '" + propertyKey + "': " + stringValue);
		}
		// ConfigurationException is not caught by the NumberFormatException
		// catch block
	}

	/** Writes the server config to the LOGGER. */
	public void logConfigSettings() {
		// This logs 0 when HTTP is disabled and only HTTPS is configured.
		LOGGER.info("Using port: '" + getPort() + "'");
		LOGGER.info("Using URL prefix: '" + getUrlPrefix() + "'");

		if (httpsPort != INVALID_PORT) {
			LOGGER.info("HTTPS enabled. Port: " + httpsPort);
			LOGGER.info("Using Java keystore " + keyStorePath);
			LOGGER.info("Using certificate alias " + certificateAlias);
		}

		String bindHostname = getBindHostname();
		if (bindHostname != null) {
			LOGGER.info("Binding to hostname: " + bindHostname);
		}

		EDatabaseType dbType = getDatabaseType();
		// dbType cannot be null here, because initDatabase throws on an unknown type.
		LOGGER.info("Using storage: '" + dbType.getDescription() + "'");
		if (EDatabaseType.MEMORY != dbType) {
			// The in-memory store uses no directory, so none is logged for it.
			LOGGER.info("Using storage directory: '" + getStorageDirectory().getAbsolutePath() + "'");
		}
		LOGGER.info("Using cache size of " + getCacheSizeMB() + "MB");

		LOGGER.info("Using " + getNumWorkers() + " workers");

		LOGGER.info("Using custom checks directory " + getCustomChecksDirectory());
	}

	/** Returns the number of service worker threads to use. */
	public int getNumWorkers() {
		return numWorkers;
	}

	/** Returns the configured cache size limit for the database in megabyte. */
	public int getCacheSizeMB() {
		return cacheSizeMB;
	}

	/** Returns the configured database type. */
	public EDatabaseType getDatabaseType() {
		return databaseType;
	}

	/** Returns the directory the results are stored in for persistent results. */
	public File getStorageDirectory() {
		return storageDirectory;
	}

	/** Returns the directory custom checks are loaded from. */
	public File getCustomChecksDirectory() {
		return customChecksDirectory;
	}

	/** Returns the bind hostname. */
	public String getBindHostname() {
		return hostname;
	}

	/** Returns the port for HTTP. */
	public int getPort() {
		return port;
	}

	/** Returns the URL prefix used by the server. */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** Returns Cassandra port. */
	public int getCassandraPort() {
		return cassandraPort;
	}

	/** Returns service logging log level. */
	public ELogLevel getServiceLogLevel() {
		return serviceLogLevel;
	}

	/** Returns flag indicating whether users get logged. */
	public boolean isServiceLogIncludeUsers() {
		return serviceLogIncludeUsers;
	}

	/** HTTPS port. */
	private int httpsPort = INVALID_PORT;

	/** Path to java keystore. */
	private String keyStorePath;

	/** Password for java keystore. */
	private String keyStorePassword;

	/** Alias of the certificate to include in the keystore */
	private String certificateAlias;

	/** Returns the HTTPS port. */
	public int getHttpsPort() {
		// Returns INVALID_PORT (0) when HTTPS is disabled.
		return httpsPort;
	}

	/** Returns path of java keystore. */
	public String getKeyStorePath() {
		// Non-empty when HTTPS is enabled, null otherwise; the same holds for the password and the
		// alias.
		return keyStorePath;
	}

	/** Returns password for java keystore. */
	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	/** Returns alias of the certificate to include in the keystore. */
	public String getCertificateAlias() {
		return certificateAlias;
	}

	/**
	 * The type of the database supported by the server.
	 * 
	 * The name of this enumeration is also used in the server properties file
	 * (in lower case).
	 * 
	 */
	public enum EDatabaseType {
		/** In-memory implementation without persistence (default). */
		MEMORY("In-memory implementation without persistence (default)."){
			/** {@inheritDoc} */
			@Override
			public IStorageSystem createStorageSystem(ServerConfiguration configuration) throws StorageException {
				// The configuration is ignored, so the storage directory and cache size have no
				// effect for this type.
				return new InMemoryStorageSystem(null);
			}
		},

		/** Level DB with JNI library dependencies. */
		LEVELDB("LevelDB using native libraries.") {
			/** {@inheritDoc} */
			@Override
			public IStorageSystem createStorageSystem(ServerConfiguration configuration) throws StorageException {
				// This is the only type that uses the storage directory and cache size.
				return new LevelDBStorageSystem(configuration.getStorageDirectory(), configuration.getCacheSizeMB());
			}
		},

		/** Cassandra backend */
		CASSANDRA("Cassandra on localhost") {
			/** {@inheritDoc} */
			@Override
			public IStorageSystem createStorageSystem(ServerConfiguration configuration) throws StorageException {
				// Only the port is taken from the configuration.
				return new CassandraStorageSystem(configuration.getCassandraPort());
			}
		};

		/** Returns the appropriate storage system for the given database type. */
		public abstract IStorageSystem createStorageSystem(ServerConfiguration config) throws StorageException;

		/** Constructor. */
		private EDatabaseType(String description) {
			this.description = description;
		}

		/** Returns the description of this type. */
		public String getDescription() {
			return description;
		}

		/** Short description. */
		private final String description;

	}

	/** The number of workers. */
	private int numWorkers;

	/** The size limit for the cache (in MB). */
	private int cacheSizeMB;

	/** The database type. */
	private EDatabaseType databaseType;

	/** The storage/output directory of the server. */
	private File storageDirectory;

	/** The custom checks directory of the server. */
	private File customChecksDirectory;

	/** The host name. */
	private String hostname;

	/** The port. */
	private int port;

	/** The URL prefix. */
	private String urlPrefix;

	/** The port for Cassandra */
	private int cassandraPort;

	/** The service logging log level. */
	private ELogLevel serviceLogLevel;

	/** Flag indicating whether users get logged. */
	private boolean serviceLogIncludeUsers;
}
