package org.solmerio.engine.service.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.OptionalInt;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.persistence.config.DatabaseConfiguration.EDatabaseType;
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

	/** Key for the name of this instance, e.g. shown to users and used in session cookie names. */
	private static final String INSTANCE_NAME_KEY = "server.instance-name";

	/** Custom checks directory key. */
	private static final String CUSTOM_CHECK_DIRECTORY_KEY = "custom-checks.dir";

	/** Default setting for custom checks directory. */
	private static final String DEFAULT_CUSTOM_CHECK_DIRECTORY = "custom-checks";

	/** Key for number of workers. */
	private static final String NUM_WORKERS_KEY = "engine.workers";

	/** Default number of workers using a single CPU as basis. */
	private static final String DEFAULT_NUM_WORKERS = "1";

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
		// a 512 MB cache, 1 worker, local distribution layer and log level WARN.
		return createFromProperties(new Properties());
	}

	/** Creates a {@link ServerConfiguration} instance from given properties */
	private static ServerConfiguration createFromProperties(Properties properties) throws ConfigurationException {
		ServerConfiguration config = new ServerConfiguration();

		// Basic settings are read first, so a port error is thrown before database or logging
		// values are read. A bad database type or log level raises IllegalArgumentException, not
		// ConfigurationException.
		config.initBasicServerSettings(properties);
		config.databaseConfiguration = DatabaseConfiguration.readFromProperties(properties);
		config.distributionConfiguration = DistributionConfiguration.readFromProperties(properties);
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
		instanceName = properties.getProperty(INSTANCE_NAME_KEY, "").trim();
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

		if (!StringUtils.isEmpty(instanceName)) {
			LOGGER.info("Using instance name: '" + instanceName + "'");
		}

		// Logs the storage type and, for disk-based types, the directory; then the cache size.
		databaseConfiguration.logConfigSettings();
		distributionConfiguration.logConfigSettings();

		LOGGER.info("Using " + getNumWorkers() + " workers");

		LOGGER.info("Using custom checks directory " + getCustomChecksDirectory());
	}

	/** Returns the number of service worker threads to use. */
	public int getNumWorkers() {
		return numWorkers;
	}

	/** Returns the configured cache size limit for the database in megabyte. */
	public int getCacheSizeMB() {
		return databaseConfiguration.getCacheSizeMB();
	}

	/** Returns the configured database type. */
	public EDatabaseType getDatabaseType() {
		return databaseConfiguration.getDatabaseType();
	}

	/** Returns the directory the results are stored in for persistent results. */
	public File getStorageDirectory() {
		return databaseConfiguration.getStorageDirectory();
	}

	/** Returns the configuration of the database (type, directory, cache size). */
	public DatabaseConfiguration getDatabaseConfiguration() {
		return databaseConfiguration;
	}

	/** Returns the configuration of the distribution layer (local or cluster). */
	public DistributionConfiguration getDistributionConfiguration() {
		return distributionConfiguration;
	}

	/** Returns the name of this instance; empty if none is configured. */
	public String getInstanceName() {
		return instanceName;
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

	/** Returns the port for HTTP; {@link #INVALID_PORT} if HTTP is disabled. */
	public int getHttpPort() {
		return port;
	}

	/** Returns whether plain HTTP is enabled, i.e. a non-zero HTTP port is configured. */
	public boolean isHttpConfigured() {
		return port != INVALID_PORT;
	}

	/** Returns whether HTTPS is enabled, i.e. an HTTPS port is configured. */
	public boolean isHttpsConfigured() {
		return httpsPort != INVALID_PORT;
	}

	/**
	 * Returns the part of this configuration that is shared with the workers of this instance:
	 * the configured ports (empty if disabled), the instance name and the URL prefix.
	 */
	public InstanceConfiguration toInstanceConfiguration() {
		OptionalInt httpPortOption = OptionalInt.empty();
		if (isHttpConfigured()) {
			httpPortOption = OptionalInt.of(port);
		}
		OptionalInt httpsPortOption = OptionalInt.empty();
		if (isHttpsConfigured()) {
			httpsPortOption = OptionalInt.of(httpsPort);
		}
		return new InstanceConfiguration(httpPortOption, httpsPortOption, instanceName, urlPrefix);
	}

	/** Returns the URL prefix used by the server. */
	public String getUrlPrefix() {
		return urlPrefix;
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

	/** The number of workers. */
	private int numWorkers;

	/** The configuration of the database. */
	private DatabaseConfiguration databaseConfiguration;

	/** The configuration of the distribution layer. */
	private DistributionConfiguration distributionConfiguration;

	/** The custom checks directory of the server. */
	private File customChecksDirectory;

	/** The host name. */
	private String hostname;

	/** The name of this instance (may be empty). */
	private String instanceName;

	/** The port. */
	private int port;

	/** The URL prefix. */
	private String urlPrefix;

	/** The service logging log level. */
	private ELogLevel serviceLogLevel;

	/** Flag indicating whether users get logged. */
	private boolean serviceLogIncludeUsers;
}
