/*
 * Starts an embedded server. doRun installs crypto keys, then picks a configuration and builds a
 * local or Hazelcast lock provider and message broker. It then opens storage, prepares the global
 * partition, starts workers, scheduler and service server with storage monitoring and system info
 * collection, and finally loads the files given on the command line. The fields
 * storageSystemProvider, lockProvider and messageBroker are filled during doRun and read by later
 * steps, so the order of calls in doRun matters. setConfigFile and addStartupFile fill configFile
 * and startupFiles, which getConfiguration and loadStartupFiles read. A startup failure of the
 * four caught exception types is logged and exits the process with status 1.
 */
package com.melnevo.index;

import com.hazelcast.core.HazelcastInstance;
import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.MelnevoTfsConnectionAdvisor;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.backup.write.BackupWritingParameters;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.distribution.HazelcastFactory;
import com.melnevo.index.distribution.HazelcastLockProvider;
import com.melnevo.index.distribution.HazelcastMessageBroker;
import com.melnevo.index.utils.ClockDriftDetector;
import com.melnevo.index.utils.StorageSystemPerformanceInfoFragment;
import com.melnevo.index.utils.MelnevoSystemInfoFragment;

import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.EStartableComponent;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.core.cache.IndexCacheRegistry;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.run.Scheduler;
import org.solmerio.engine.index.run.ShutdownManager;
import org.solmerio.engine.index.run.Worker;
import org.solmerio.engine.index.system_info.JavaSystemInfoFragment;
import org.solmerio.engine.index.system_info.SystemInfoCollector;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.monitoring.MonitoringToggle;
import org.solmerio.engine.persistence.store.monitoring.OperationMonitor;
import org.solmerio.engine.persistence.store.monitoring.StorageSystemMonitor;
import org.solmerio.engine.service.ServerStartFailedException;
import org.solmerio.engine.service.ServiceServer;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.net.TrustAllCertificatesManager;
import org.solmerio.lib.commons.options.AOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class to start the integrated Melnevo.
 */
public class MelnevoStarter extends SolmeRioRunnableBase {

	/**
	 * Prefix of the crypto failure message; handleCrpytoFailedError appends the Java runtime
	 * description and the causing exception's text.
	 */
	private static final String CRYPTO_FAILED_MESSAGE = "Testing cryptography failed. "
			+ "Most likely your JVM does not support the Unlimited Strength Jurisdiction Policy. "
			+ "Please see the user guide for details and install a recent version of Java. \n" + "Current version used: ";

	/**
	 * Config directory containing cryptography keys.
	 */
	private static final String CONFIG_DIR = "config";

	/** File of the primary crypto key used by melnevo. */
	private static final String CRYPTO_FILE = CONFIG_DIR + "/melnevo.key";

	/**
	 * Default file names (sorted descending by priority) where the startup
	 * configuration changes may be located.
	 */
	private static final String[] DEFAULT_CONFIG_FILE_LOCATIONS = { CONFIG_DIR + "/melnevo.properties",
			"melnevo-config.properties" };

	/**
	 * Allows users (who know what they're doing) to disable certificate validation to work
	 * with self-signed certificates.
	 */
	private static final boolean DISABLE_SSL_CERTIIFCATE_VALIDATION_COMPLETELY = Boolean
			.getBoolean("com.melnevo.disable-ssl-certificate-validation");

	/** Global Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Storage system provider. */
	private IStorageSystemProvider storageSystemProvider;

	/** Lock provider. */
	private ILockProvider lockProvider;

	/** Message broker. */
	private IMessageBroker messageBroker;

	/** Files to be loaded on startup. */
	private final List<File> startupFiles = new ArrayList<>();

	/** The config file to load. */
	private File configFile;

	/** {@inheritDoc} */
	@Override
	protected void doRun() {
		// Only the four listed checked exception types are caught here; runtime errors such as the
		// AssertionError from an unknown distribution layer or an IllegalArgumentException
		// propagate out of doRun.
		try {
			// The flag is read once at class load; Boolean.getBoolean yields true only when the
			// system property is set to "true", ignoring case.
			if (DISABLE_SSL_CERTIIFCATE_VALIDATION_COMPLETELY) {
				disableCertificateValidationCompletely();
			}

			// Runs first, so a failing crypto setup aborts startup before any configuration is
			// read or storage is opened.
			setupCryptoKeys();

			ServerConfiguration configuration = getConfiguration();
			configuration.logConfigSettings();
			CheckRegistry.getInstance().registerCheckDirectory(configuration.getCustomChecksDirectory());
			// Must precede initializeGlobalPartition, which passes messageBroker to cache
			// initialization and default user creation, and lockProvider to the version check.
			configureDistributionInfrastructure(configuration);
			// The provider is created with the configured worker count.
			storageSystemProvider = configuration.getDatabaseConfiguration()
					.createStorageSystemProvider(configuration.getNumWorkers());

			// The hook reads the storageSystemProvider field when it runs, so after the
			// reassignment below it closes the monitoring-wrapped provider.
			addShutdownHook();
			// The global partition is opened from the unwrapped provider, before monitoring is
			// installed, so its initialization is not measured.
			initializeGlobalPartition(storageSystemProvider.openStorageSystem("__global__"));

			// Reassigns the field; every later step and component receives the wrapped provider
			// when monitoring is enabled.
			storageSystemProvider = installStorageMonitoring(storageSystemProvider);

			InstanceIdOption.ensureIdPresent(storageSystemProvider);

			createCoreComponents(configuration);

			// Needs the message broker created in configureDistributionInfrastructure.
			ClockDriftDetector.setup(messageBroker);

			startSystemInfoCollection(configuration);
			// Runs after the core components are created, so startup files are loaded into an
			// already running system.
			loadStartupFiles(storageSystemProvider);
			printStartupSuccessMessage(configuration);

		} catch (SolmeRioException | ConfigurationException | IOException | ServerStartFailedException e) {
			// The message goes both to the log and to stderr before the process exits.
			String message = "Error during startup: " + e.getMessage() + ". Terminating!";
			LOGGER.fatal(message, e);
			System.err.println(message);
			System.exit(1);
		}
	}

	/**
	 * Installs storage monitoring if enabled by {@link MonitoringToggle} and
	 * returns the potentially modified {@link IStorageSystemProvider}.
	 */
	private static IStorageSystemProvider installStorageMonitoring(IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		// With monitoring disabled the provider is returned unchanged and no timer is started.
		if (!MonitoringToggle.ENABLE_STORAGE_MONITORING) {
			return storageSystemProvider;
		}

		// Long.MAX_VALUE as threshold together with the EMPTY reporter means no operation counts
		// as slow, while the monitor still collects statistics.
		long threshold = Long.MAX_VALUE;
		OperationMonitor.ISlowOperationReporter reporter = OperationMonitor.ISlowOperationReporter.EMPTY;
		if (MonitoringToggle.ENABLE_SLOW_OPERATION_REPORTING) {
			threshold = MonitoringToggle.SLOW_OPERATION_MONITORING_THRESHOLD_NANOS;
			// The reporter logs a fresh RuntimeException so the warning carries the stack trace of
			// the slow call; runtimeNanos / 1e6 converts to milliseconds, for example 2,500,000 ns
			// becomes 2.5 ms.
			reporter = ((operationName, storeName, runtimeNanos, keyCount) -> LOGGER.warn(
					"Slow operation monitoring has been enabled. The follow stack-trace is not a bug, but the call location of the slow operation.\n"
							+ "Operation of type " + operationName + " on store " + storeName + " and " + keyCount
							+ " keys took " + runtimeNanos / 1e6 + " milliseconds",
					new RuntimeException()));
		}

		StorageSystemMonitor monitor = new StorageSystemMonitor(threshold, reporter);
		storageSystemProvider = monitor.decorate(storageSystemProvider);
		// Collection is given the wrapped provider and the same monitor whose counters it reads.
		startStorageSystemPerformaceDataCollection(storageSystemProvider, monitor);
		return storageSystemProvider;
	}

	/**
	 * Starts collecting of performance metrics of the {@link IStorageSystem} and
	 * writing them to the {@link SystemInfoIndex}.
	 */
	private static void startStorageSystemPerformaceDataCollection(IStorageSystemProvider storageSystemProvider,
			StorageSystemMonitor monitor) throws StorageException {
		// The index is opened once here and reused by every run of the timer task.
		SystemInfoIndex systemInfoIndex = IndexUtils.getGlobalPartition(storageSystemProvider).openGlobalIndex(SystemInfoIndex.class, null);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try {
					// reportAndResetAll clears the counters, so each stored fragment covers
					// roughly the preceding five seconds.
					systemInfoIndex.insertFragment(new StorageSystemPerformanceInfoFragment(monitor.reportAndResetAll()));
				} catch (StorageException e) {
					// The exception is caught and logged because an exception escaping a TimerTask
					// would cancel the Timer and stop all further collection.
					LOGGER.error("Error while collecting storage system performance data: " + e.getMessage(), e);
				}
			}
		};
		// A daemon timer that does not keep the JVM alive; it first fires after 5000 ms and then
		// every 5000 ms.
		new Timer("Storage monitoring", true).scheduleAtFixedRate(task, 5000, 5000);
	}

	/**
	 * Initializes the backend after loading the global partition.
	 */
	private void initializeGlobalPartition(IStorageSystem globalPartition)
			throws StorageException, ConfigurationException {
		// The schema is saved first, so the index opens in the following steps find it.
		prepareGlobalSchema(globalPartition);
		IndexCacheRegistry.INSTANCE.initializeCaches(messageBroker);
		// Wraps the raw partition once; the version check and the default loading both use this
		// wrapper.
		SchemaAwareStorageSystem schemaAwareGlobalPartition = new SchemaAwareStorageSystem(globalPartition);
		// A version mismatch throws ConfigurationException here, which doRun turns into exit
		// status 1 before any defaults are written.
		checkMelnevoVersion(schemaAwareGlobalPartition, storageSystemProvider, lockProvider);
		loadMelnevoDefaults(schemaAwareGlobalPartition);
	}

	/**
	 * Creates the distribution infrastructure according to the configured distribution
	 * layer.
	 */
	private void configureDistributionInfrastructure(ServerConfiguration configuration) {
		DistributionConfiguration distributionConfiguration = configuration.getDistributionConfiguration();
		// LOCAL uses in-process implementations; HAZELCAST shares one instance between the lock
		// provider and the broker.
		switch (distributionConfiguration.getLayer()) {
		case LOCAL:
			lockProvider = new LocalLockProvider();
			messageBroker = new LocalMessageBroker();
			break;
		case HAZELCAST:
			HazelcastInstance hazelcastInstance = HazelcastFactory.createHazelcastInstance(distributionConfiguration,
					LOGGER);
			lockProvider = new HazelcastLockProvider(hazelcastInstance);
			messageBroker = new HazelcastMessageBroker(hazelcastInstance);
			break;
		default:
			// AssertionError is not among the exceptions doRun catches, so it ends doRun uncaught.
			throw new AssertionError("Unknown distribution layer: " + distributionConfiguration.getLayer());
		}
	}

	/**
	 * Allows users (who know what they're doing) to disable certificate validation to work
	 * with self-signed certificates.
	 */
	private static void disableCertificateValidationCompletely() throws SolmeRioException {
		SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate; the single trust manager accepts every
			// server certificate.
			sslContext.init(null, new TrustManager[] { new TrustAllCertificatesManager() }, new SecureRandom());
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			throw new SolmeRioException("Could not disable SSL", e);
		}

		// Makes this context the JVM-wide default for code that asks SSLContext for it.
		SSLContext.setDefault(sslContext);

		// These are the different places where we manually need to alter the SSL configuration
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		// Accepts every host name, so name mismatches are ignored for HttpsURLConnection.
		HttpsURLConnection.setDefaultHostnameVerifier((host, sslSession) -> true);
		// These clients keep their own SSL settings, so each one must be given the context
		// explicitly.
		HttpClientUtils.overwriteSslContextAndHostnameVerifier(sslContext, new NoopHostnameVerifier());
		MelnevoTfsConnectionAdvisor.overwriteSslContext(sslContext);
		RestClientUtils.overwriteSslContext(sslContext);
	}

	/**
	 * Prints a message to stdout indicating a successful startup.
	 */
	private static void printStartupSuccessMessage(ServerConfiguration configuration) {
		System.out.println("Melnevo started successfully");
		// Ports are printed only when the service server component is enabled, and each only when
		// that protocol is configured.
		if (EStartableComponent.SERVICE_SERVER.isEnabled()) {
			if (configuration.isHttpConfigured()) {
				System.out.println("-> Listening on HTTP port " + configuration.getHttpPort());
			}
			if (configuration.isHttpsConfigured()) {
				System.out.println("-> Listening on HTTPS port " + configuration.getHttpsPort());
			}
		}
	}

	/**
	 * Loads defaults to configure Melnevo.
	 */
	private void loadMelnevoDefaults(SchemaAwareStorageSystem schemaAwareGlobalPartition) throws StorageException {
		// The default user is created with the broker, so that user setup can use messaging.
		UserUtils.createDefaultUser(schemaAwareGlobalPartition, messageBroker);
		AnalysisProfileUtils.createDefaultAnalysisProfiles(schemaAwareGlobalPartition, LOGGER);
		// Templates are loaded last and only into an empty template index.
		loadDefaultTemplates(schemaAwareGlobalPartition);
	}

	/**
	 * Creates the core components (workers, scheduler and service server).
	 */
	private void createCoreComponents(ServerConfiguration configuration) throws StorageException {
		// Each worker gets its own instance configuration; a worker count of zero starts no
		// worker.
		if (EStartableComponent.WORKER.isEnabled()) {
			for (int i = 0; i < configuration.getNumWorkers(); i++) {
				new Worker(configuration.toInstanceConfiguration()).runEmbedded(storageSystemProvider, lockProvider,
						messageBroker);
			}
		}
		if (EStartableComponent.SCHEDULER.isEnabled()) {
			new Scheduler().runEmbedded(storageSystemProvider, lockProvider, messageBroker);
		}
		if (EStartableComponent.SERVICE_SERVER.isEnabled()) {
			// Only the HTTP port is passed directly; the full configuration is passed as the last
			// argument.
			new ServiceServer(configuration.getHttpPort(), configuration.getUrlPrefix(), configuration.getBindHostname(),
					configuration).runEmbedded(storageSystemProvider, lockProvider, messageBroker);
		}
	}

	/**
	 * Starts the system info collector.
	 */
	private void startSystemInfoCollection(ServerConfiguration configuration) throws StorageException {
		Optional<File> storageDirectory = Optional.empty();
		DatabaseConfiguration databaseConfiguration = configuration.getDatabaseConfiguration();
		// A storage directory is reported only for local disk based databases; otherwise the
		// collector gets an empty Optional.
		if (databaseConfiguration.getDatabaseType().isLocalDiskBased()) {
			storageDirectory = Optional.of(databaseConfiguration.getStorageDirectory());
		}

		SystemInfoCollector collector = new SystemInfoCollector(storageSystemProvider, storageDirectory);
		// The fragment is inserted before the collector starts.
		collector.insertFragment(new MelnevoSystemInfoFragment(configuration));
		collector.start();
	}

	/**
	 * Returns the {@link ServerConfiguration} for this server instance.
	 */
	private ServerConfiguration getConfiguration() throws IOException, ConfigurationException {
		// An explicitly given config file wins and is loaded without a readability check.
		if (configFile != null) {
			LOGGER.info("Using given configuration file: " + configFile.getAbsolutePath());
			return ServerConfiguration.loadFromPropertiesFile(configFile);
		}
		// Otherwise the default locations are tried in array order, relative to the working
		// directory, and the first readable file is used.
		for (String location : DEFAULT_CONFIG_FILE_LOCATIONS) {
			File defaultConfigFile = new File(location);
			if (defaultConfigFile.canRead()) {
				LOGGER.info("Using default configuration file: " + defaultConfigFile.getAbsolutePath());
				return ServerConfiguration.loadFromPropertiesFile(defaultConfigFile);
			}
		}
		LOGGER.info("Using default configuration");
		// Reached only when no config file was given and no default location is readable.
		return ServerConfiguration.defaultConfiguration();
	}

	/**
	 * Prepares the crypto keys used by the system.
	 * 
	 * @throws SolmeRioException
	 *             in case installing the key failed or cryptography is not supported
	 *             (missing Unlimited Strength Jurisdiction Policy).
	 */
	private static void setupCryptoKeys() throws SolmeRioException {
		// crypto initialization required by Melnevo system
		try {
			// The default key is always derived, because it serves either as the primary key or as
			// an alternative key.
			SecretKeySpec defaultKey = getDefaultKey();
			File keyFile = new File(CRYPTO_FILE);
			// The key file path is relative to the working directory.
			if (keyFile.canRead()) {
				LOGGER.info("Using encryption key from " + keyFile.getAbsolutePath());
				// An external key file takes precedence as primary key; the default key is then
				// added as an alternative so data written with it can still be read if the file is
				// removed.
				EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey(keyFile));

				// if using external key, ensure that data can still be read if key is removed
				EncryptedStorageHandler.addAlternativeKey(defaultKey);
			} else {
				LOGGER.info("Using default key for encryption");
				EncryptedStorageHandler.setPrimaryKey(defaultKey);
			}

			Path configDir = Paths.get(CONFIG_DIR);
			// Without the config directory the method returns here, which skips both the
			// alternative key scan and the encryption self-test below.
			if (!Files.isDirectory(configDir)) {
				LOGGER.warn("Aborting setup of crypto keys. No directory '" + CONFIG_DIR + "' not found in "
						+ Paths.get("").toAbsolutePath().toString());
				return;
			}

			// Each regular file ending in ".key" becomes an alternative key; this also matches the
			// primary key file itself.
			for (Path alternativeKey : Files.newDirectoryStream(configDir,
					path -> (Files.isRegularFile(path) && path.getFileName().toString().endsWith(".key")))) {
				EncryptedStorageHandler.addAlternativeKey(EncryptedStorageHandler.createKey(alternativeKey.toFile()));
			}
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
			// Converts the checked crypto and IO exceptions into a SolmeRioException, which doRun
			// catches.
			handleCrpytoFailedError(e);
		}

		try {
			// Self-test: encrypting 20 random characters with the primary key, where a
			// StorageException means the cipher cannot be used on this JVM.
			byte[] testData = StringUtils.randomString(20).getBytes();
			EncryptedStorageHandler.encrypt(testData, EncryptedStorageHandler.getPrimaryKey());
		} catch (StorageException e) {
			handleCrpytoFailedError(e);
		}
	}

	/**
	 * Handle an error occurring during crypto initialization.
	 * 
	 * @throws SolmeRioException
	 *             always thrown with a useful error message
	 */
	private static void handleCrpytoFailedError(Exception e) throws SolmeRioException {
		// The stack trace is printed to stderr in addition to being carried as the cause.
		e.printStackTrace();
		throw new SolmeRioException(
				CRYPTO_FAILED_MESSAGE + new JavaSystemInfoFragment().toJavaInfo() + " (" + e.toString() + ")", e);
	}

	/**
	 * The default key to use when no crypto file is available.
	 */
	public static SecretKeySpec getDefaultKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		return EncryptedStorageHandler.createKey("DEFAULT_ENCRYPTION_KEY_PLACEHOLDER");
	}

	/**
	 * Loads all startup files into the store.
	 */
	private void loadStartupFiles(IStorageSystemProvider storageSystemProvider) {
		// One SpecificationLoader is shared across all startup files.
		SpecificationLoader specificationLoader = new SpecificationLoader();

		try {
			for (File startupFile : startupFiles) {
				// The loader is looked up per file; a file with no matching loader ends the
				// process with status 1.
				IFileLoader loader = FileLoaderRegistry.getInstance().getFileLoader(startupFile, LOGGER);
				if (loader == null) {
					System.exit(1);
					return;
				}

				// The string returned by loadFile is logged.
				LOGGER.info(loader.loadFile(startupFile, storageSystemProvider, messageBroker, specificationLoader));
			}
		} catch (IOException e) {
			// An IOException on any file stops loading of the remaining files and exits with
			// status 1.
			LOGGER.fatal("Problem loading the given startup files: " + e.getMessage(), e);
			System.exit(1);
		}
	}

	/** Adds a shutdown hook for this service. */
	/* package */void addShutdownHook() {
		// The anonymous Runnable reads the field at shutdown time rather than capturing the
		// provider at registration.
		ShutdownManager.getInstance().addShutdownHook(new Runnable() {
			@Override
			public void run() {
				LOGGER.info("Shut down of storage system.");
				try {
					storageSystemProvider.close();
				} catch (StorageException e) {
					LOGGER.error("Unclean shutdown: " + e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Prepares the global schema.
	 */
	private static void prepareGlobalSchema(IStorageSystem globalStoragePartition) throws StorageException {
		// A schema is written only when none is present; an existing schema is left unchanged.
		if (!IndexSchema.hasSchema(globalStoragePartition)) {
			LOGGER.info("Applying global schema");
			GlobalSchemaRegistry.getInstance().getSchema().save(globalStoragePartition);
		}
	}

	/**
	 * Checks the version of the stored global partition and if not yet stored, writes the
	 * current storage system version to the global partition. This version information is
	 * required for upgrading an existing backend to a new version.
	 */
	private static void checkMelnevoVersion(SchemaAwareStorageSystem globalPartition,
			IStorageSystemProvider storageSystemProvider, ILockProvider lockProvider)
			throws StorageException, ConfigurationException {
		// The stored storage format version lives in the MetaIndex.
		MetaIndex metaIndex = globalPartition.openProjectIndex(MetaIndex.class, null);

		EStorageSystemVersion storedVersion = metaIndex.getValue(EStorageSystemVersion.class);
		// A null value means a fresh store, which is stamped with the current version.
		if (storedVersion == null) {
			metaIndex.setValue(EStorageSystemVersion.CURRENT_VERSION, EStorageSystemVersion.class);
		} else if (storedVersion != EStorageSystemVersion.CURRENT_VERSION) {
			LOGGER.fatal("Storage system has format for Melnevo version " + storedVersion
					+ " but this instance is Version " + EStorageSystemVersion.CURRENT_VERSION);
			// On mismatch a backup is written before the exception aborts startup.
			dumpBackupFile(storageSystemProvider, lockProvider);
			throw new ConfigurationException("Version mismatch of storage system data! See log for details.");
		}
	}

	/**
	 * Dumps the backend into a backup ZIP file for later import into a newer version.
	 */
	private static void dumpBackupFile(IStorageSystemProvider storageSystemProvider, ILockProvider lockProvider)
			throws StorageException {
		// Picks the first free name in the working directory: melnevo-backup.zip, then
		// melnevo-backup-1.zip, -2 and so on; if the first two exist, -2 is used.
		File outputFile = new File("melnevo-backup.zip");
		int counter = 1;
		while (outputFile.exists()) {
			outputFile = new File("melnevo-backup-" + (counter++) + ".zip");
		}

		try {
			// The backup includes global data and all projects and uses the local crypto key.
			BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(true)
					.setIncludeAllProjects(true).setUseLocalCryptoKey(true);
			new BackupWriter(new BackupWritingParameters(exportOptions, storageSystemProvider, lockProvider))
					.writeBackupZip(new FileOutputStream(outputFile), new BackupExportStatus(exportOptions));
			LOGGER.fatal("A backup of the user generated data has been written to " + outputFile.getAbsolutePath()
					+ ". You can delete the stored data and reinitialize Melnevo from this backup.");
		} catch (IOException e) {
			// A write failure is only logged; the method returns normally and the caller still
			// throws the version mismatch exception.
			LOGGER.fatal("Failed to write the backup file to " + outputFile.getAbsolutePath() + ": " + e.getMessage(),
					e);
		}
	}

	/** Sets the config file. */
	@AOption(shortName = 'c', longName = "config-file", description = "Sets the config file.")
	public void setConfigFile(String configFile) {
		// The path is not checked here and resolves relative to the working directory.
		this.configFile = new File(configFile);
	}

	/** Adds a file to load after startup. */
	@AOption(shortName = 'l', longName = "load", greedy = true, description = "File to load after startup.")
	public void addStartupFile(String startupFilename) {
		File startupFile = new File(startupFilename);
		// Existence is checked when the option is set, so a missing file fails with
		// IllegalArgumentException before doRun runs.
		if (!startupFile.exists()) {
			throw new IllegalArgumentException(
					"File to load at startup not found (file does not exist): " + startupFilename);
		}
		// Files keep the order in which they were given, and loadStartupFiles processes them in
		// that order.
		startupFiles.add(startupFile);
	}

	/**
	 * Loads the default dashboard templates that come bundled with Melnevo. The
	 * templates will only be created, if the dashboard template store is completely empty.
	 */
	private static void loadDefaultTemplates(SchemaAwareStorageSystem schemaAwareGlobalPartition)
			throws StorageException {
		DashboardTemplateIndex templateIndex = schemaAwareGlobalPartition.openGlobalIndex(DashboardTemplateIndex.class,
				null);

		// If any template key exists, no default template is loaded at all.
		if (!templateIndex.getAllKeys().isEmpty()) {
			// Templates already exist. Delete them in the store to enforce recreating default templates.
			return;
		}

		// The templates come from the bundled "dashboard-templates" resource directory.
		File templateDirectory = BundleContext.getInstance().getResourceAsFile("dashboard-templates");

		// Searched recursively, keeping only files with the "tstemplate" extension.
		List<File> templates = FileSystemUtils.listFilesRecursively(templateDirectory,
				new FileExtensionFilter("tstemplate"));

		for (File template : templates) {
			// A template that fails to read or save is logged and skipped, and the remaining
			// templates are still loaded.
			try {
				byte[] templateContent = FileSystemUtils.readFileBinary(template);
				DashboardUtils.saveDashboardTemplate(templateContent, schemaAwareGlobalPartition);
			} catch (IOException | InternalServiceException e) {
				LOGGER.error("Could not load default dashboard template: " + template, e);
			}
		}
	}

}
