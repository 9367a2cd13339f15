package com.melnevo.index.backup.read;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.EBackupZipFileVersion;
import com.melnevo.index.backup.ExternalAnalysisResultIndexRepairer;
import com.melnevo.index.backup.MigratedZipInputStream;
import com.melnevo.index.backup.read.BackupImportStatus.ImportProgress;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IStorageMigrator;
import org.solmerio.engine.index.migration.IStorageMigrator.MigrationContext;
import org.solmerio.engine.index.migration.SingleStorageSystemProvider;
import org.solmerio.engine.index.migration.StorageMigrationRegistry;
import org.solmerio.engine.index.migration.StorageMigrator;
import org.solmerio.engine.index.migration.StorageMigrator.SchemaAwareMigratedStorageSystemProvider;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.AutoEncryptingStorageSystemProvider;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CollectionUtils.FunctionWithException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows reading Melnevo backup files.
 */
public class BackupReader {
	/**
	 * Path of the project configuration file in the Zip-file. Also used to
	 * detect the projects in a backup.
	 */
	private static final String PROJECT_CONFIG_SUFFIX = "/Project-Config";

	/** The parameters used for the reading. */
	private final BackupReadingParameters parameters;

	/**
	 * The store factory used to create a temporary disk store for migration.
	 */
	private StoreFactory storeFactory = null;

	/**
	 * The backup Zip file input stream. This stream must support marks! Use
	 * {@link #getMigratedInputStreamWithReset()} to access this stream for
	 * reading.
	 */
	private InputStream zipFileInputStream = null;

	/**
	 * The backup Zip file versions that are newer than the version of this
	 * backup file.
	 */
	private List<EBackupZipFileVersion> backupFileVersions = null;

	/** The version of the backup being imported. */
	private EStorageSystemVersion sourceVersion = null;

	/**
	 * The storage system provider used as root provider. Initialized during
	 * backup import.
	 */
	private IStorageSystemProvider rootStorageSystemProvider = null;

	/**
	 * The storage system provider implementing migration of stores. Initialized
	 * during backup import.
	 */
	private SchemaAwareMigratedStorageSystemProvider migratorStorageSystemProvider = null;

	/**
	 * Migrator performing the actual migrations. Initialized during backup
	 * import.
	 */
	private StorageMigrator storageMigrator = null;

	/** Entry names of stores that are encrypted in the backup. */
	private final Set<String> encryptedEntryNames = new HashSet<>();

	/** Decryption key used for decrypting encrypted stores. */
	private SecretKeySpec decryptionKey;

	/** Constructor. */
	public BackupReader(BackupReadingParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Import the data from the given stream into the index. This will import
	 * all stores for all projects and any global data.
	 * 
	 * @param inputStream
	 *            the stream that the serialized data is read from. The stream
	 *            will not be closed by this import and may be used afterwards.
	 *            The stream must support marks, which can be checked with
	 *            {@link InputStream#markSupported()}.
	 * @param parameters
	 *            the parameters to use for this backup reading.
	 * @return an instance containing details on the import.
	 */
	public static BackupImportStatus importBackupData(InputStream inputStream,
			BackupReadingParameters parameters) throws StorageException {
		BackupImportStatus status = importBackupData(inputStream, parameters,
				new BackupImportStatus(new BackupImportOptions()));
		status.finish();
		return status;
	}

	/**
	 * Import the data from the given stream into the index. This will update
	 * the given backup import progress.
	 * 
	 * @param inputStream
	 *            the stream that the serialized data is read from. The stream
	 *            will not be closed by this import and may be used afterwards.
	 *            The stream must support marks, which can be checked with
	 *            {@link InputStream#markSupported()}.
	 * @param parameters
	 *            the parameters to use for this backup reading.
	 * @param importStatus
	 *            the status of the import.
	 * @return the updated status of the import.
	 */
	public static BackupImportStatus importBackupData(InputStream inputStream,
			BackupReadingParameters parameters,
			BackupImportStatus importStatus) throws StorageException {
		try {
			return new BackupReader(parameters)
					.importBackupData(inputStream, importStatus);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Import the data from the given stream into the index. This will update
	 * the given backup import progress.
	 * 
	 * @param inputStream
	 *            the stream that the serialized data is read from. The stream
	 *            will not be closed by this import and may be used afterwards.
	 *            The stream must support marks, which can be checked with
	 *            {@link InputStream#markSupported()}.
	 * @param importStatus
	 *            the status of the import.
	 * @return the updated status of the import.
	 */
	private BackupImportStatus importBackupData(InputStream inputStream,
			BackupImportStatus importStatus) throws IOException, StorageException {
		CCSMAssert.isTrue(inputStream.markSupported(),
				"May only use with stream that supports marking!");
		EBackupZipFileVersion filePathVersion = extractVersion(inputStream,
				importStatus);
		prepareDecryption(inputStream);

		File temporaryStorageDirectory = createTemporaryStorageDirectory(
				parameters);
		// The temporary on-disk store factory is valid only inside this callback. Every use of
		// storeFactory, including the migrator and the rollback copy, must happen within
		// performImport.
		StoreFactory.runWithTemporaryOnDiskStoreFactory(factory -> {
			storeFactory = factory;
			performImport(inputStream, importStatus, filePathVersion);
		}, temporaryStorageDirectory);

		// Project aliases may have changed through the import, so cached alias resolution would
		// return stale results.
		ProjectIndex.invalidateAliasCache();
		return importStatus;
	}

	/** Returns the zip file input stream reset to the beginning. */
	private MigratedZipInputStream getMigratedInputStreamWithReset()
			throws IOException {
		// Every pass over the backup starts again from the mark set in extractVersion with
		// Integer.MAX_VALUE. This only works because that mark is never replaced by a smaller one
		// and the caller's stream can buffer the whole backup.
		zipFileInputStream.reset();
		return new MigratedZipInputStream(zipFileInputStream,
				backupFileVersions);
	}

	/** Imports the data into the global data and the projects. */
	private void performImport(InputStream inputStream,
			BackupImportStatus importStatus,
			EBackupZipFileVersion filePathVersion) throws IOException {
		TransactionHandler transactionHandler = new TransactionHandler(
				storeFactory);
		// The newer backup file versions must be known before any MigratedZipInputStream is
		// created, because each pass rewrites entry paths through them.
		backupFileVersions = getNewerBackupFileVersions(filePathVersion);
		this.zipFileInputStream = inputStream;

		sourceVersion = extractVersionEntry(getMigratedInputStreamWithReset());

		// The transaction handler wraps the real provider, so all writes through
		// rootStorageSystemProvider stay pending until commit or rollback.
		rootStorageSystemProvider = new AutoEncryptingStorageSystemProvider(
				transactionHandler.decorate(parameters.getStorageSystemProvider()));

		try {
			storageMigrator = new StorageMigrator(sourceVersion, storeFactory,
					StorageMigrationRegistry.MELNEVO_INSTANCE);
			migratorStorageSystemProvider = storageMigrator
					.decorate(rootStorageSystemProvider);

			importStatus
					.info("Backup storage system version: " + sourceVersion);
			if (parameters.getBackupImportOptions().isImportGlobalData()) {
				if (!importGlobalData(importStatus)) {
					// When global data fails, everything written so far is discarded and no
					// project is imported. The scheduler is not sent a reload in this case either.
					transactionHandler.rollback();
					return;
				}

				// Pending batch migrations of global stores must reach storage before the merges
				// below read back the imported users, groups and dashboards.
				storageMigrator.flushBatchMigrationsForOpenStorageSystems();

				updateDashboardProjectMappings();
				// These merges read the imported data through rootStorageSystemProvider and the
				// current data through the undecorated provider. The undecorated provider does not
				// see uncommitted writes, so the current entries are those from before the import.
				mergeGroupsForUsers();
				mergeUsersForGroups();
			}

			importProjects(importStatus);
			activateShadowMode();

			// The commit happens only after projects and shadow mode succeed. An exception skips
			// the commit and leaves the writes uncommitted.
			transactionHandler.commit();
		} catch (ServiceException | SolmeRioException e) {
			throw new IOException(e);
		}

		importStatus.setStatusMessage("Committing results to storage system...");
		// The reload is sent only after a successful commit.
		SchedulerCommunicator.sendSchedulerCommand(parameters.getMessageBroker(),
				ESchedulerCommand.RELOAD);
	}

	/**
	 * After the user index is imported, the groups of the user are
	 * overwritten. We do not want this. Thus, we merge the "incorrect" groups
	 * with the ones that are part of the backup group list and push a second
	 * update to the storage.
	 */
	private void mergeGroupsForUsers() throws StorageException {
		SchemaAwareStorageSystem migratedStorageSystem = IndexUtils
				.getGlobalPartition(rootStorageSystemProvider);
		UserIndex backupUserIndex = migratedStorageSystem
				.openGlobalIndex(UserIndex.class, null);

		SchemaAwareStorageSystem currentStorageSystem = IndexUtils
				.getGlobalPartition(parameters.getStorageSystemProvider());
		UserIndex currentUserIndex = currentStorageSystem
				.openGlobalIndex(UserIndex.class, null);
		Map<String, User> currentUsersAsMap = currentUserIndex.getAllEntries()
				.toMap();
		for (Pair<String, User> userInBackup : backupUserIndex
				.getAllEntries()) {
			User backupUser = userInBackup.getSecond();
			User currentUser = currentUsersAsMap.get(userInBackup.getFirst());
			if (currentUser != null) {
				// The user's group IDs from the backup and from the current instance are united.
				// Backup users that do not exist in the current instance are kept as imported.
				backupUser.addGroupIds(currentUser.getGroupIds());
				backupUserIndex.setUser(backupUser, parameters.getMessageBroker());
			}
		}
	}

	/**
	 * After the user group index is imported, the users of the groups are
	 * overwritten. We do not want this. Thus, we merge the "incorrect" users
	 * with the ones that are part of the backup user list and push a second
	 * update to the storage.
	 */
	private void mergeUsersForGroups() throws StorageException {
		SchemaAwareStorageSystem migratedStorageSystem = IndexUtils
				.getGlobalPartition(rootStorageSystemProvider);
		UserGroupIndex backupGroupIndex = migratedStorageSystem
				.openGlobalIndex(UserGroupIndex.class, null);

		SchemaAwareStorageSystem currentStorageSystem = IndexUtils
				.getGlobalPartition(parameters.getStorageSystemProvider());
		UserGroupIndex currentGroupIndex = currentStorageSystem
				.openGlobalIndex(UserGroupIndex.class, null);
		Map<String, UserGroup> currentUserGroupsAsMap = currentGroupIndex
				.getAllEntries().toMap();
		for (Pair<String, UserGroup> groupInBackup : backupGroupIndex
				.getAllEntries()) {
			UserGroup backupGroup = groupInBackup.getSecond();
			UserGroup currentGroup = currentUserGroupsAsMap
					.get(groupInBackup.getFirst());
			if (currentGroup != null) {
				// The user names from the backup and from the current instance are united. Backup
				// groups that do not exist in the current instance stay as imported.
				backupGroup.addUserNames(currentGroup.getUserNames());
				backupGroupIndex.put(backupGroup);
			}
		}
	}

	/** Activates the shadow mode if configured by the options. */
	private void activateShadowMode() throws StorageException {
		if (!parameters.getBackupImportOptions().isEnableShadowMode()) {
			return;
		}

		// only the activation is needed, under which circumstances we
		// store that infos is specified by us
		ShadowModeOption shadowModeOption = new ShadowModeOption();
		shadowModeOption.enabled = true;

		ServerOptionIndex serverOptionIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider,
						ServerOptionIndex.class);

		ServerOptionRegistry.getInstance().putOption("server",
				"ts.shadow-mode", null, shadowModeOption, serverOptionIndex);
	}

	/** Reads the version of the backup contained in the given {@link InputStream}. */
	private static EBackupZipFileVersion extractVersion(InputStream inputStream,
			BackupImportStatus importStatus) throws IOException {
		// The mark limit of Integer.MAX_VALUE lets the whole backup be read and then reset. The
		// later passes depend on this, so the stream must be able to buffer the entire backup.
		inputStream.mark(Integer.MAX_VALUE);

		EBackupZipFileVersion filePathVersion = extractFilePathVersionEntry(
				new ZipInputStream(inputStream));
		importStatus.info("Backup file version: " + filePathVersion);

		// The reset returns the stream to its start so that prepareDecryption and the later passes
		// can read the same bytes again.
		inputStream.reset();
		return filePathVersion;
	}

	/**
	 * Extracts a list of entries that were encrypted on the server from the
	 * backup if it contains an "Encrypted-Stores" file and checks all
	 * known {@link SecretKeySpec}s, whether any of them
	 * can decrypt the content of the entries. If a valid key is found, it is
	 * saved in {@link #decryptionKey} and all entries that are encrypted with
	 * this key are saved in {@link #encryptedEntryNames}. If no key is found a
	 * {@link IOException} is thrown.
	 */
	private void prepareDecryption(InputStream inputStream)
			throws IOException {
		byte[] entryNameContent = readEncryptedEntriesContent(inputStream);
		if (entryNameContent == null) {
			// entries are not encrypted
			return;
		}

		for (SecretKeySpec keyCandidate : EncryptedStorageHandler.getAllKeys()) {
			try {
				String content = StringUtils.bytesToString(
						EncryptedStorageHandler.decrypt(entryNameContent,
								keyCandidate));
				// A wrong key may decrypt without an exception and still produce garbage. The
				// fixed header is the only check that the key is correct.
				if (content == null || !content.startsWith(
						"Following stores have been encrypted:")) {
					// This key is the wrong key and is not able to decrypt
					// the entryNameContent
					continue;
				}

				// Remember the key that is able to decrypt the entryNameContent
				// The content of entryNameContent are the names of all entries
				// that were encrypted on a server
				decryptionKey = keyCandidate;
				List<String> lines = StringUtils.splitLinesAsList(content);
				// Remove header from names list
				lines.remove(0);
				// Make a set we can search in, the header is already removed
				encryptedEntryNames.addAll(CollectionUtils.map(lines,
						String::trim));
				return;
			} catch (StorageException e) {
				// Unable to decrypt, must be the wrong key
				parameters.getLogger().debug(e);
			}
		}

		// The backup was encrypted but we were not able to find the key
		throw new IOException("No key found that could decrypt the backup!");
	}

	/**
	 * Returns the raw content of the "Encrypted-Stores" entry of the backup,
	 * or null if there is no such entry.
	 */
	private static byte[] readEncryptedEntriesContent(
			InputStream inputStream) throws IOException {
		// The mark is set again at the start of the stream. The reset in the finally block
		// therefore brings the stream back to the start whether or not the entry was found and
		// whether or not reading failed.
		inputStream.mark(Integer.MAX_VALUE);
		try {
			ZipInputStream zis = new ZipInputStream(inputStream);
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.getName()
						.equals("Encrypted-Stores")) {
					return FileSystemUtils.readStreamBinary(zis);
				}
			}
		} finally {
			inputStream.reset();
		}
		return null;
	}

	/** Creates an temporary temp directory. */
	private static File createTemporaryStorageDirectory(
			BackupReadingParameters parameters) throws IOException {
		return StoreFactory.createTemporaryStorageDirectory(
				parameters.getTempDataStorageDirectory(), "__import");
	}

	/** Returns the list of all versions newer than the given backup version */
	private static List<EBackupZipFileVersion> getNewerBackupFileVersions(
			EBackupZipFileVersion backupZipFileVersion) {
		EBackupZipFileVersion[] versions = EBackupZipFileVersion.values();
		List<EBackupZipFileVersion> newerVersions = new ArrayList<>();
		// Ordinal order is taken as version order. For the last enum value the list is empty, and
		// no path migration is applied.
		int currentVersionIndex = backupZipFileVersion.ordinal() + 1;

		while (currentVersionIndex < versions.length) {
			newerVersions.add(versions[currentVersionIndex++]);
		}

		return newerVersions;
	}

	/**
	 * Imports all global data contained in the backup Zip-file. Returns
	 * <code>true</code> if the import was successful.
	 */
	private boolean importGlobalData(BackupImportStatus importStatus)
			throws IOException, ServiceException, SolmeRioException {
		ImportProgress progress = importStatus
				.getOrCreateProjectStatus("Global Data");
		progress.setStatusMessage("Importing custom findings and metrics");
		// Each step opens a fresh migrated stream reset to the start, because every step scans all
		// entries and leaves the stream at its end.
		importCustomFindingsAndMetrics(getMigratedInputStreamWithReset());
		importGlobalBackupData(getMigratedInputStreamWithReset(),
				migratorStorageSystemProvider
						.openGlobalStorageSystem(
								new IStorageMigrator.MigrationContext()),
				progress);

		progress.setStatusMessage("Importing analysis profiles");
		importAnalysisProfiles(getMigratedInputStreamWithReset(), progress);

		progress.setStatusMessage("Importing threshold configurations");
		importThresholdConfigurations(getMigratedInputStreamWithReset());

		// The analysis profile import only logs errors to the progress object, so a failure is
		// detected here through the progress status rather than through an exception.
		if (progress.getStatus() == EBackupStatus.FAILURE) {
			progress.setStatusMessage("Import failed");
			return false;
		}
		progress.setStatusMessage("Import completed");
		progress.setStatus(EBackupStatus.SUCCESS);

		return true;
	}

	/** Imports all custom findings and metrics contained in the backup Zip-file. */
	private void importCustomFindingsAndMetrics(
			MigratedZipInputStream zis) throws InternalServiceException, SolmeRioException {
		try {
			ILogger logger = parameters.getLogger();
			SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(
					rootStorageSystemProvider);
			ExternalFindingsGroupDescriptionIndex externalFindingsIndex = globalStorageSystem
					.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
			ExternalMetricsDescriptionIndex externalMetricsIndex =
					globalStorageSystem.openGlobalIndex(ExternalMetricsDescriptionIndex.class, null);

			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String entryName = entry.getName();
				if (entryName.equals("custom-external-metrics/metric-entries.json")) {
					importExternalMetrics(externalMetricsIndex, zis);
				} else {
					// Every other entry is checked against the finding paths of each custom
					// findings tool, and entries that match none are ignored.
					importFindingsForAnalysisTools(externalFindingsIndex, zis, logger, entryName);
				}
			}
		} catch(IOException e) {
			throw new InternalServiceException("Invalid backup ZIP format: " + e.getMessage(), e);
		}
	}

	/** Imports external metrics to the index, overwriting any already existing ones. */
	private static void importExternalMetrics(
			ExternalMetricsDescriptionIndex externalMetricsIndex,
			MigratedZipInputStream zis) throws SolmeRioException, IOException {
		List<MetricSchemaChangeEntry> metrics = Arrays.asList(
				JsonUtils.deserializeFromJson(
						new String(FileSystemUtils.readStreamBinary(zis)),
						MetricSchemaChangeEntry[].class));
		externalMetricsIndex.putMetrics(metrics);
	}

	/** Imports finding descriptions and groups, overwriting any already existing ones. */
	private static void importFindingsForAnalysisTools(
			ExternalFindingsGroupDescriptionIndex index, MigratedZipInputStream zis,
			ILogger logger, String entryName) throws IOException, SolmeRioException {
		for (EAnalysisTool tool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			boolean isDescription = entryName.equals(
					ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsWorkspacePath(tool));
			boolean isGroup = entryName.equals(
					ExternalAnalysisFindingsConfiguration.getExternalFindingGroupsWorkspacePath(tool));

			// For the CUSTOM tool the findings go into the index. For other tools the JSON file is
			// written to disk.
			if ((tool == EAnalysisTool.CUSTOM) && (isDescription || isGroup)) {
				writeCustomFindingsToIndex(index,
						new String(FileSystemUtils.readStreamBinary(zis)), isDescription,
						isGroup);
			} else if (isDescription) {
				importBackupFile(zis,
						ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsFile(tool),
						logger);
			} else if (isGroup) {
				importBackupFile(zis,
						ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(tool),
						logger);
			}
		}
	}

	/** Imports a file from the backup, overwriting any already existing ones. */
	private static void importBackupFile(MigratedZipInputStream zis, File fileToImportTo,
										 ILogger logger) throws IOException {
		if (fileToImportTo.exists()) {
			logger.warn("File " + fileToImportTo.getAbsolutePath() + " already exists. "
					+ "Creating a backup under '" + fileToImportTo.getAbsolutePath()
					+ ".bak' before overwriting it.");

			// The existing file is renamed with a millisecond timestamp before the ".bak" suffix,
			// so repeated imports do not overwrite earlier backups. The logged name omits this
			// timestamp.
			FileSystemUtils.renameFileTo(fileToImportTo,
					new File(fileToImportTo.getAbsolutePath() + "." + System.currentTimeMillis() + ".bak"));
		}

		FileSystemUtils.writeFileBinary(fileToImportTo,
				FileSystemUtils.readStreamBinary(zis));
	}

	/** Reads the content of a custom finding and group JSON file and writes it to the index */
	private static void writeCustomFindingsToIndex(ExternalFindingsGroupDescriptionIndex index,
											   String content, boolean isDescription,
											   boolean isGroup) throws SolmeRioException, IOException {
		if (isDescription) {
			List<ExternalFindingsDescription> descriptions = Arrays.asList(
					JsonUtils.deserializeFromJson(content,
							ExternalFindingsDescription[].class));
			index.storeDescriptions(descriptions);
		} else if (isGroup) {
			List<ExternalAnalysisGroup> groups = Arrays.asList(
					JsonUtils.deserializeFromJson(content,
							ExternalAnalysisGroup[].class));
			index.storeGroups(groups);
		}
	}

	/** Imports the analysis profiles into Melnevo. */
	private void importAnalysisProfiles(MigratedZipInputStream zis,
			ImportProgress progress) throws StorageException, IOException, ServiceException {
		SchemaAwareStorageSystem globalStorageSystem = IndexUtils
				.getGlobalPartition(rootStorageSystemProvider);
		AnalysisProfileIndex analysisProfileIndex = new SchemaAwareStorageSystem(globalStorageSystem)
				.openGlobalIndex(AnalysisProfileIndex.class, null);

		importXmlConfigurationEntries(zis, "__analysis_profiles/",
				data -> importAnalysisProfile(globalStorageSystem, parameters.getSpecificationLoader(), progress,
						analysisProfileIndex, data));
	}

	/** Imports an analysis profile from the given data into Melnevo. */
	private static AnalysisProfile importAnalysisProfile(
			SchemaAwareStorageSystem globalStorageSystem,
			SpecificationLoader specificationLoader,
			ImportProgress progress,
			AnalysisProfileIndex analysisProfileIndex, byte[] data) {
		try {
			AnalysisProfile analysisProfile = AnalysisProfileUtils
					.createAnalysisProfile(data, analysisProfileIndex,
							specificationLoader, globalStorageSystem);
			if (analysisProfile == null) {
				return null;
			}

			ConfigurationTemplate template = ConfigRegistry.getInstance()
					.createConfigurationTemplate(analysisProfile.getLanguages(),
							analysisProfile.getTools(), globalStorageSystem);

			AnalysisProfileUtils.synchronizeAnalysisGroups(template, analysisProfile,
					globalStorageSystem);
			for (AnalysisGroupDescriptor analysisGroupDescriptor : template
					.getAnalysisGroups()) {
				for (String check : analysisGroupDescriptor
						.getUnconfiguredChecks()) {
					progress.logUnconfiguredCheck(analysisProfile.getName(), check);
				}
			}
			return analysisProfile;
		} catch (ProjectConfigurationException | ServiceException e) {
			progress.logError("Failed to import analysis profile: " + e.getMessage());
			return null;
		}
	}

	/** Imports the threshold configurations into Melnevo. */
	private void importThresholdConfigurations(MigratedZipInputStream zis)
			throws StorageException, IOException, ServiceException {
		SchemaAwareStorageSystem globalStorageSystem = new SchemaAwareStorageSystem(
				IndexUtils.getGlobalPartition(rootStorageSystemProvider));
		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = globalStorageSystem.openGlobalIndex(
						MetricThresholdConfigurationIndex.class, null);

		// A threshold configuration may refer to others, so validation runs only after every
		// configuration is stored. The first invalid configuration aborts with an
		// InternalServiceException.
		SpecificationLoader specificationLoader = parameters.getSpecificationLoader();
		// all configurations can only be validated if all of them
		// are imported, thus first import without validation
		List<MetricThresholdConfiguration> configurationsToValidate = importXmlConfigurationEntries(zis,
				"__threshold_configurations/",
				data -> storeThresholdConfigurationWithoutValidation(specificationLoader,
						metricThresholdConfigurationIndex, data, globalStorageSystem));
		try {
			validateConfigurationsAfterImport(specificationLoader, metricThresholdConfigurationIndex,
					configurationsToValidate, globalStorageSystem);
		} catch (MetricThresholdConfigurationException e) {
			throw new InternalServiceException("Configuration is invalid: " + e.getMessage(), e);
		}
	}

	/**
	 * Imports all dashboard-project mappings into the index.
	 */
	private void updateDashboardProjectMappings() {
		String currentDasboard = null;
		try {
			SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
			DashboardIndex dashboardIndex = globalStorageSystem.openGlobalIndex(
					DashboardIndex.class, null);

			SetMap<String, String> dashboardWithProjects = new SetMap<>();
			ProjectDashboardsMappingIndex projectDashboardsMappingIndex = globalStorageSystem.openGlobalIndex(
					ProjectDashboardsMappingIndex.class, null);

			for (Pair<String, DashboardDescriptor> nameAndDashboard : dashboardIndex.getAllDashboards()) {
				currentDasboard = nameAndDashboard.getFirst();
				// Dashboard names starting with "#_HEAD_#" or containing "/DELETE", and entries
				// whose descriptor is null, are left out of the mapping.
				if (currentDasboard.startsWith("#_HEAD_#") || currentDasboard
						.contains("/DELETE")
						|| nameAndDashboard.getSecond() == null) {
					// We do not need the project mappings for invalid and/or
					// deleted dashboards (identified by ID), or for dashboards
					// that could not be loaded
					continue;
				}
				// Update the mapping index, otherwise it could contain outdated entries
				Set<String> projectsInDashboard = DashboardUtils.extractProjectNamesFromDashboard(
						nameAndDashboard.getSecond().descriptorJSON, parameters.getLogger());
				dashboardWithProjects.addAll(currentDasboard, projectsInDashboard);
			}
			// Add the collected mappings to the index
			projectDashboardsMappingIndex.addProjectDashboardMappings(dashboardWithProjects);
		} catch (StorageException e) {
			// A storage failure is logged rather than thrown, so the import continues. The
			// dashboard name is the last one reached, or null if the failure came before the loop.
			parameters.getLogger().error("Error updating mappings of dashboard "
							+ currentDasboard + ". Project(s) of this dashboard may be incomplete.", e);
		}
	}
	
	/** Just stores the configuration without validation. */
	private static MetricThresholdConfiguration storeThresholdConfigurationWithoutValidation(
			SpecificationLoader specificationLoader,
			MetricThresholdConfigurationIndex metricThresholdConfigurationIndex,
			byte[] data, SchemaAwareStorageSystem globalStorageSystem)
			throws ServiceException {
		return MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(
				data, metricThresholdConfigurationIndex, specificationLoader, null, false, globalStorageSystem);
	}

	/** Validates the given configurations after all of them have been imported into the index. */
	private static void validateConfigurationsAfterImport(
			SpecificationLoader specificationLoader,
			MetricThresholdConfigurationIndex metricThresholdConfigurationIndex,
			List<MetricThresholdConfiguration> configurationsToValidate,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException, InternalServiceException,
			MetricThresholdConfigurationException {
		for (MetricThresholdConfiguration thresholdConfiguration : configurationsToValidate) {
			MetricThresholdConfigurationUtils.validateMetricThresholdConfiguration(
					thresholdConfiguration, specificationLoader, metricThresholdConfigurationIndex,
					globalStorageSystem);
		}
	}

	/**
	 * Imports the XML configurations contained in the given Zip-file into a list and returns it.
	 *
	 * @param folderPrefix
	 * 			a prefix describing what is needed in order to determine whether an entry is a configuration file or not
	 * @param storeEntryFunction
	 * 			a function that imports a single configuration entry and allows for custom error handling if that import fails
	 */
	private static <T> List<T> importXmlConfigurationEntries(
			MigratedZipInputStream zis, String folderPrefix,
			FunctionWithException<byte[], T, ServiceException> storeEntryFunction) throws IOException, ServiceException {
		List<T> result = new ArrayList<>();

		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			String storeName = entry.getName();
			// Only files under the folder prefix are processed. A null result from the function is
			// skipped silently, while a ServiceException aborts the whole import and names the
			// file.
			if (!storeName.startsWith(folderPrefix) || entry.isDirectory()) {
				continue;
			}

			if (isSystemFileEntry(storeName)) {
				// Skip well known system files that might have been
				// included unintentionally within the export.
				continue;
			}

			byte[] data = FileSystemUtils.readStreamBinary(zis);
			try {
				T storeEntry = storeEntryFunction.apply(data);
				if (storeEntry != null) {
					result.add(storeEntry);
				}
			} catch (ServiceException e) {
				String fileName = StringUtils.stripPrefix(storeName, folderPrefix);
				throw new InternalServiceException(
						"Error importing configuration '" + fileName + "': " + e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Reads the 'Melnevo-Version' entry from the given ZIP Input Stream and
	 * extracts the version identifier.
	 */
	public static EStorageSystemVersion extractVersionEntry(
			ZipInputStream zis) throws IOException {
		String versionString = ZipFileUtils
				.extractEntryAsString(zis,
						"Melnevo-Version");

		if (versionString == null) {
			throw new IOException("Missing version entry!");
		}

		EStorageSystemVersion version = EnumUtils
				.valueOf(EStorageSystemVersion.class, versionString);

		if (version == null) {
			throw new IOException("Unknown/unsupported version: " + versionString);
		}

		return version;
	}

	/**
	 * Extracts the file path version from the zip input stream.
	 * Returns FILE_VERSION_V1 if a version entry cannot be found.
	 */
	private static EBackupZipFileVersion extractFilePathVersionEntry(
			ZipInputStream zis) throws IOException {
		String versionString = ZipFileUtils
				.extractEntryAsString(zis,
						"Backup-Zip-File-Version");

		// Backups without this entry are treated as the oldest file format.
		if (versionString == null) {
			return EBackupZipFileVersion.FILE_VERSION_V1;
		}

		EBackupZipFileVersion version = EnumUtils
				.valueOf(EBackupZipFileVersion.class, versionString);

		if (version == null) {
			throw new IOException("Unknown/unsupported file path version: " + versionString);
		}

		return version;
	}

	/**
	 * Import stores of global partition.
	 */
	private void importGlobalBackupData(MigratedZipInputStream zis,
			SchemaAwareStorageSystem migratingGlobalStorageSystem, ImportProgress progress)
			throws IOException, StorageException, ServiceException {
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			String storeName = entry.getName();
			if (!isStoreFile(storeName)) {
				continue;
			}

			progress.setStatusMessage("Importing " + storeName);
			importGlobalStore(zis, entry.getName(), storeName, migratingGlobalStorageSystem);
		}
	}

	/**
	 * Returns whether the given file path inside a zip file is a store file we want to import. Excludes
	 * files that are not in the root directory of the zip file as well as all other folders and files.
	 */
	private static boolean isStoreFile(String pathInsideZipFile) {
		// Only entries at the zip root are global stores. Version, encryption and finding metadata
		// files at the root are excluded.
		return pathInsideZipFile.indexOf('/') == -1
				&& !pathInsideZipFile.startsWith(".") // exclude hidden files
				&& !"Melnevo-Version".equals(pathInsideZipFile)
				&& !"Backup-Zip-File-Version".equals(pathInsideZipFile)
				&& !"Encrypted-Stores".equals(pathInsideZipFile)
				&& !pathInsideZipFile.endsWith("-finding-descriptions.json")
				&& !pathInsideZipFile.endsWith("-finding-groups.json");
	}

	/** Imports a single global store from an entry in the zip file. */
	private void importGlobalStore(MigratedZipInputStream zis, String zipEntryName,
			String storeName, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, IOException, ServiceException {

		// The migrator decides whether a store still exists in the target version. Stores it
		// rejects are skipped before the configuration check.
		if (!storageMigrator.shouldImportStore(storeName)) {
			return;
		}

		if (!globalStorageSystem.hasIndex(storeName)) {
			// A global store in the backup that is not known to the target schema aborts the
			// import instead of being skipped. Project stores in the same situation are only
			// logged.
			throw new InternalServiceException("Store '" + storeName + "' from backup not configured");
		}

		importStore(zis, zipEntryName, globalStorageSystem.openStore(storeName));
	}

	/**
	 * Imports all projects from a backup, including stores and configuration files
	 */
	private void importProjects(BackupImportStatus backupImportStatus)
			throws IOException, StorageException, ServiceException {
		if (parameters.getBackupImportOptions().isCreateProjects()) {
			createProjectsFromBackup(getMigratedInputStreamWithReset(), rootStorageSystemProvider, parameters,
					backupImportStatus);
		}

		importProjectBackupData(backupImportStatus);
	}

	/**
	 * Creates all projects mentioned within the given backup ZIP file.
	 * 
	 * @param parameters
	 *            parameters configured for the backup import
	 * @param backupImportStatus
	 *            information about the previous parts of the backup import.
	 */
	private static void createProjectsFromBackup(
			MigratedZipInputStream zis,
			IStorageSystemProvider rootStorageSystemProvider, BackupReadingParameters parameters,
			BackupImportStatus backupImportStatus)
			throws IOException, StorageException, ServiceException {

		int projectCount = 0;
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			if (!isGlobalDataPath(entry.getName()) &&
					entry.getName().endsWith(PROJECT_CONFIG_SUFFIX)) {
				byte[] data = FileSystemUtils.readStreamBinary(zis);
				ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromXml(
						data, ProjectConfiguration.class,
						EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");

				ImportProgress projectStatus = backupImportStatus
						.getOrCreateProjectStatus(projectConfiguration.getId());
				String[] parts = entry.getName().split("/");
				// The folder must equal the configured project ID; otherwise the project is
				// skipped and recorded as failed.
				if (!parts[0].equals(projectConfiguration.getId())) {
					projectStatus.logError(
							"Project ID in Project-Config (" + projectConfiguration.getId()
									+ ") does not match folder name (" + parts[0] + ")");
					continue;
				}

				try {
					ProjectCreator creator = new ProjectCreator(rootStorageSystemProvider,
							parameters.getMessageBroker(),
							parameters.getSpecificationLoader(), Optional.empty(),
							ConfigurationInitializationContext.EInitializationReason.BACKUP);
					creator.createProject(projectConfiguration,
							!parameters.getBackupImportOptions().isSkipValidation(), false);
					backupImportStatus.addImportedProject(projectConfiguration.getId());
				} catch (ProjectConfigurationException | TriggerCompilationException e) {
					// this error terminates the import, no store from this
					// project will be imported
					projectStatus.logError(e.getMessage());
				}

				projectCount++;
				projectStatus.setStatusMessage("Project created, waiting for data import");
			}
		}

		backupImportStatus
				.info("Imported " + projectCount + StringUtils.pluralize(" project", projectCount));
	}

	/**
	 * Import stores of all previously created projects.
	 * 
	 * @param backupImportStatus
	 *            the status of the backup import.
	 */
	private void importProjectBackupData(BackupImportStatus backupImportStatus)
			throws IOException, StorageException, ServiceException {
		MigratedZipInputStream zis = getMigratedInputStreamWithReset();
		for (String projectName : getProjectNames(zis)) {
			ImportProgress progress = backupImportStatus.getOrCreateProjectStatus(projectName);

			// Stores of projects that do not exist are skipped, whether creation was disabled or
			// failed.
			ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystemProvider);
			if (projectIndex.getProjectWithoutAliasResolution(projectName) == null) {
				parameters.getLogger().error("Ignored store for non-existing project " + projectName);
				continue;
			}

			importStoresForProject(projectName, progress);
		}
	}

	/**
	 * Import stores of a single project from the backup. The project must be
	 * created before this method is called.
	 * 
	 * @param projectId
	 *            the ID of the project.
	 * @param progress
	 *            the import progress for the project.
	 */
	private void importStoresForProject(String projectId, ImportProgress progress)
			throws IOException, InternalServiceException, StorageException {
		// A FAILURE status left by project creation or an ID mismatch prevents any store import
		// for this project.
		if (progress.getStatus() == EBackupStatus.FAILURE) {
			// project creation failed, cannot import data
			return;
		}

		MigrationContext migrationContext = getMigrationContext(projectId);
		SchemaAwareStorageSystem migratingProjectStorageSystem = migratorStorageSystemProvider
				.openProjectStorageSystem(projectId, migrationContext);

		MigratedZipInputStream zis = getMigratedInputStreamWithReset();
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			Optional<Pair<String, String>> maybeProjectAndStoreName = getProjectAndStoreName(entry);
			if (!maybeProjectAndStoreName.isPresent()) {
				continue;
			}
			Pair<String, String> projectAndStoreName = maybeProjectAndStoreName.get();
			String projectNameFromEntry = projectAndStoreName.getFirst();
			String storeNameFromEntry = projectAndStoreName.getSecond();
			if (projectId.equals(projectNameFromEntry)
					&& storageMigrator.shouldImportStore(storeNameFromEntry)) {
				progress.setStatusMessage("Importing store " + storeNameFromEntry + " ...");
				importProjectStore(zis, entry.getName(), projectNameFromEntry, storeNameFromEntry,
						migratingProjectStorageSystem, migrationContext);
			}
		}

		// Batched migrations are flushed per project before the project is marked successful.
		storageMigrator.flushBatchMigrationsForOpenStorageSystems();

		progress.setStatusMessage("Import completed");
		progress.setStatus(EBackupStatus.SUCCESS);
	}

	/** Returns the migration context of the given project. */
	private MigrationContext getMigrationContext(String projectId)
			throws StorageException {
		MetaIndex projectMetaIndex = IndexUtils
				.openProjectStorageSystem(rootStorageSystemProvider, projectId)
				.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex
				.getValue(ProjectConfiguration.class);
		// Project migrations need the configuration, so the project must already have been
		// created, either by this import or beforehand.
		CCSMAssert.isNotNull(projectConfiguration, () -> "Project configuration for project "
				+ "not created before import of project stores: " + projectId);
		MigrationContext migrationContext = new MigrationContext();
		migrationContext.add(projectConfiguration);
		return migrationContext;
	}

	/** Returns all project names contained in the ZIP File. */
	private static Set<String> getProjectNames(MigratedZipInputStream zis)
			throws InternalServiceException, IOException {
		Set<String> result = new HashSet<>();
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			getProjectAndStoreName(entry).ifPresent(
					projectAndStoreName -> result.add(projectAndStoreName.getFirst()));
		}
		return result;
	}

	/**
	 * Extracts the project identifier and store name from a ZIP entry.
	 * Returns an empty {@link Optional} for directories and global data in projects.
	 */
	private static Optional<Pair<String, String>> getProjectAndStoreName(ZipEntry entry)
			throws InternalServiceException {
		if (entry.isDirectory()) {
			return Optional.empty();
		}

		String entryName = entry.getName();
		if ((entryName.indexOf('/') == -1)
				|| entryName.endsWith(PROJECT_CONFIG_SUFFIX) || isGlobalDataPath(entryName)) {
			return Optional.empty();
		}

		if (isSystemFileEntry(entryName)
				|| entryName.startsWith("custom-external-findings")
				|| entryName.startsWith("custom-external-metrics")) {
			// skip system files (e.g. __MACOSX, .DS_Store or ~ (copy)) that
			// were accidentally included in the backup and
			// exported custom findings and metrics, as they don't follow the
			// format and are imported separately
			return Optional.empty();
		}

		String[] parts = entryName.split("/");
		// Project stores must be exactly "project/store"; deeper paths abort the import.
		if (parts.length != 2) {
			throw new InternalServiceException(
					"Expected 2 parts in path of project store in backup: " + entryName);
		}
		return Optional.of(new Pair<>(parts[0], parts[1]));
	}

	/** Returns whether the given Zip-entry name is global data. */
	private static boolean isGlobalDataPath(String zipEntryName) {
		return StringUtils.startsWithOneOf(zipEntryName, BackupWriter.GLOBAL_DATA_PREFIXES);
	}

	/** Returns whether the given entry name is a well known system file. */
	private static boolean isSystemFileEntry(String entryName) {
		return entryName.startsWith("__MACOSX") || entryName.endsWith(".DS_Store")
				|| entryName.endsWith("~");
	}

	/**
	 * Imports a single project store from an entry in the zip file. External
	 * analysis results are merged with the existing ones.
	 */
	private void importProjectStore(MigratedZipInputStream zis, String zipEntryName,
			String project, String storeName, SchemaAwareStorageSystem migratingProjectStorageSystem,
			MigrationContext migrationContext)
			throws StorageException, IOException {

		if (!migratingProjectStorageSystem.hasIndex(storeName)) {
			// ignore stores that are not configured in the project
			parameters.getLogger().error("Ignored store " + storeName + " (not configured in project " + project + ")");
			return;
		}

		if (storeName.equals("external-analysis-results")) {
			// The external analysis results are merged with the existing data rather than
			// replaced, so the unmigrated project storage system holding the current data is
			// passed.
			importExternalAnalysisResultsIndex(zis, zipEntryName, project, storeName,
					IndexUtils.openProjectStorageSystem(rootStorageSystemProvider, project),
					migrationContext);
		} else {
			importStore(zis, zipEntryName, migratingProjectStorageSystem.openStore(storeName));
		}
	}

	/** Imports a single store from an entry in the zip file. */
	private void importStore(MigratedZipInputStream zis, String zipEntryName, IStore store)
			throws StorageException, IOException {
		if (encryptedEntryNames.contains(zipEntryName)) {
			importEncryptedStore(zis, store);
		} else {
			// Probably always wrapped with buffered stream anyway, but with
			// this interplay of DataInputStream and BufferedInputStream it is
			// guaranteed.
			BufferedInputStream in = new BufferedInputStream(zis);
			DataInputStream din = new DataInputStream(in);
			// Entries not listed in the Encrypted-Stores file may still be encrypted; the first
			// bytes are checked, and the buffered stream is passed on so the peeked bytes are read
			// again.
			if (isLikelyEncrypted(in, din)) {
				// A first key size outside of the plausible range indicates
				// encrypted data
				importEncryptedStore(in, store);
			} else {
				StorageUtils.importStore(store, din);
			}
		}
	}

	/**
	 * Uses {@link BufferedInputStream#mark(int)} to read the first 4 bytes of
	 * the next entry of the {@link BufferedInputStream}.
	 * <p>
	 * This is to read and then reset the first bytes for all other call,
	 * including the {@link StorageUtils#importStore(IStore, DataInputStream)}
	 * method.
	 */
	private static boolean isLikelyEncrypted(BufferedInputStream in, DataInputStream din) throws IOException {
		// The mark limit of 5 covers the 4 bytes that readInt consumes, so the reset brings the
		// stream back to the start of the entry before the real import reads it.
		in.mark(5);
		int firstKeySize = din.readInt();
		in.reset();

		// The first int of a plain store serialization is read as a key size; a value of at least
		// 0x01000000 (16 MiB) or below -1 is taken as ciphertext. The value -1 stays valid, so a
		// plain serialization that starts with -1 is not mistaken for encrypted data.
		return firstKeySize >= 0x01000000 || firstKeySize < -1;
	}

	/**
	 * Decrypts the encrypted serialization of the {@link IStore}s of
	 * {@link IStorageSystemProvider}.
	 */
	private void importEncryptedStore(InputStream in, IStore store)
			throws IOException, StorageException {
		byte[] data = FileSystemUtils.readStreamBinary(in);
		byte[] decrypted = EncryptedStorageHandler.decrypt(data, decryptionKey);

		try (DataInputStream din = new DataInputStream(
				new ByteArrayInputStream(decrypted))) {
			StorageUtils.importStore(store, din);
		}
	}

	/**
	 * Since external analysis results are imported incrementally we need to
	 * merge the contained existing index with the new one.
	 *
	 * @param existingUpToDateProjectStorageSystem
	 *            a storage system with read access to the migrated version of
	 *            the existing external analysis result index
	 * @param migrationContext
	 *            The migration context of the specified project.
	 */
	private void importExternalAnalysisResultsIndex(MigratedZipInputStream zis,
			String zipEntryName, String project, String storeName,
			SchemaAwareStorageSystem existingUpToDateProjectStorageSystem,
			MigrationContext migrationContext) throws IOException, StorageException {

		IStorageSystem temporaryStorageSystem = new InMemoryStorageSystem(null);
		// The meta store is copied so the temporary storage system carries the same schema state
		// for migration.
		StorageUtils.copyStore(existingUpToDateProjectStorageSystem.openStore("_meta"),
				temporaryStorageSystem.openStore("_meta"));
		// An independent migrator is used, so that flushing only affects the
		// temporary storage system
		StorageMigrator migrator = new StorageMigrator(sourceVersion, storeFactory,
				StorageMigrationRegistry.MELNEVO_INSTANCE);

		SchemaAwareStorageSystem migratedTemporaryStorageSystem = migrator
				.decorate(new SingleStorageSystemProvider(temporaryStorageSystem))
				.openProjectStorageSystem(project, migrationContext);
		IStore migratingImportStore = migratedTemporaryStorageSystem.openStore(storeName);
		importStore(zis, zipEntryName, migratingImportStore);

		// flush here such that the following merge happens on a completely
		// migrated store
		migrator.flushBatchMigrationsForOpenStorageSystems();

		IStore migratedStore = temporaryStorageSystem.openStore(storeName);
		IStore existingStore = existingUpToDateProjectStorageSystem.openStore(storeName);

		// we need an independent original store for rollback that is not part
		// of the same storage system
		IStore tempOriginalStore = storeFactory.create();
		StorageUtils.copyStore(existingStore, tempOriginalStore);

		// copy the migrated results into the existing store and validate them
		// through a store that compresses the data
		StorageUtils.copyStore(migratedStore, existingStore);
		CompressingStore compressingOutputStore = new CompressingStore(existingStore);

		Map<String, Long> inconsistentCommitsByBranch = ExternalAnalysisResultIndexRepairer
				.validateStore(compressingOutputStore, parameters.getLogger());

		// When no branch is inconsistent, the imported data replaces the old contents, with no
		// merge.
		if (inconsistentCommitsByBranch.isEmpty()) {
			// validation done, store was fine
			return;
		}

		// repair backup
		LogManager.getLogger().warn("Attempting to repair inconsistency in store " + storeName);
		ExternalAnalysisResultIndexRepairer.performRollbackForInconsistentBranches(
				compressingOutputStore, inconsistentCommitsByBranch);

		// perform regular merge
		StorageUtils.copyStore(tempOriginalStore, existingStore);

		ExternalAnalysisResultIndexRepairer.merge(inconsistentCommitsByBranch,
				new CompressingStore(migratedStore), existingUpToDateProjectStorageSystem,
				parameters.getMessageBroker(), project, parameters.getLogger());
	}

}
