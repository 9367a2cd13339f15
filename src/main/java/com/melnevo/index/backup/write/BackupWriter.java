package com.melnevo.index.backup.write;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.MelnevoStarter;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.EBackupZipFileVersion;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.spec.SecretKeySpec;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.crypto.EncryptingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Writes backup ZIPs. */
public class BackupWriter {

	/** Entry in the backup ZIP file that contains the Melnevo version. */
	public static final String MELNEVO_VERSION_ENTRY_NAME = "Melnevo-Version";

	/**
	 * Entry in the backup ZIP file that contains the version of the ZIP file
	 * structure.
	 *
	 * @see EBackupZipFileVersion
	 */
	public static final String BACKUP_ZIP_FILE_VERSION_ENTRY_NAME = "Backup-Zip-File-Version";

	/**
	 * Name of the ZIP entry that contains the encrypted list of stores that have
	 * been encrypted.
	 */
	public static final String ENCRYPTED_STORES_ENTRY_NAME = "Encrypted-Stores";

	/**
	 * Prefix of first line of {@link #ENCRYPTED_STORES_ENTRY_NAME}. After that, each
	 * line lists one store name that is in the ZIP.
	 */
	public static final String ENCRYPTED_STORES_PREFIX = "Following stores have been encrypted:";

	/** Entry in the backup ZIP file that contains the project's configuration. */
	public static final String PROJECT_CONFIGURATION_ENTRY_NAME = "Project-Config";

	/** Prefix of folders in the data backup ZIP files that contain "global" data. */
	private static final String GLOBAL_DATA_FOLDER_PREFIX = "__";

	/** Entries with this prefix are analysis profiles in XML format. */
	public static final String ANALYSIS_PROFILE_ENTRY_PREFIX = GLOBAL_DATA_FOLDER_PREFIX + "analysis_profiles/";

	/** Entries with this prefix are metric threshold configurations in XML format. */
	public static final String METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX = GLOBAL_DATA_FOLDER_PREFIX
			+ "threshold_configurations/";

	/** All prefixes used by {@link #GLOBAL_DATA_FOLDER_PREFIX}. */
	public static final String[] GLOBAL_DATA_PREFIXES = { ANALYSIS_PROFILE_ENTRY_PREFIX,
			METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX };

	/**
	 * Names of every store wrapped for encryption, in ZIP entry form ("project/store" or the bare
	 * global store name). It is filled by writeStore and read once, after all stores are written,
	 * so the list must stay on this writer instance and one writer should produce one ZIP.
	 */
	private final List<String> encryptedStores = new ArrayList<>();

	private final BackupWritingParameters parameters;

	public BackupWriter(BackupWritingParameters parameters) {
		this.parameters = parameters;
	}

	/** Writes a backup ZIP file to the supplied output stream. */
	public void writeBackupZip(OutputStream outputStream, BackupExportStatus exportStatus)
			throws StorageException, IOException {
		// Closing the ZipOutputStream also closes the caller's stream and writes the ZIP central
		// directory; if any step throws, the status is never set to SUCCESS and the exception
		// propagates.
		try (ZipOutputStream zos = new ZipOutputStream(outputStream)) {
			// the version of Melnevo is written first into the ZIP
			writeVersionEntry(zos);

			// Global stores come before project stores, and the encrypted-stores entry comes last
			// because it lists every store encrypted by both earlier steps.
			if (parameters.getBackupExportOptions().isExportGlobalData()) {
				writeGlobalStores(zos, exportStatus);
			}

			// open project partitions
			writeProjectStores(zos, exportStatus);

			writeEncryptedStores(zos);

			exportStatus.setStatusAndMessage(EBackupStatus.SUCCESS, "Backup export completed");
		}
	}

	/**
	 * Writes a separate file inside the data backup ZIP that contains the Melnevo
	 * version.
	 */
	public static void writeVersionEntry(ZipOutputStream zos) throws IOException {
		// Write TS version entry
		ZipEntry zipEntry = new ZipEntry(MELNEVO_VERSION_ENTRY_NAME);
		// The first two entries hold plain enum names as bytes, so a reader can check versions
		// before touching any store data.
		zos.putNextEntry(zipEntry);
		zos.write(StringUtils.stringToBytes(EStorageSystemVersion.CURRENT_VERSION.name()));
		zos.closeEntry();

		// Write backup ZIP file version entry
		zipEntry = new ZipEntry(BACKUP_ZIP_FILE_VERSION_ENTRY_NAME);
		zos.putNextEntry(zipEntry);
		zos.write(StringUtils.stringToBytes(EBackupZipFileVersion.CURRENT_VERSION.name()));
		zos.closeEntry();
	}

	/**
	 * The list is written even when no store was encrypted; it then holds only the prefix line.
	 * Names are sorted so the same set of stores always yields the same text.
	 */
	private void writeEncryptedStores(ZipOutputStream zos) throws IOException, StorageException {
		// encrypt the list of names of all stores that were encrypted

		StringBuilder listOfEncryptedStores = new StringBuilder(ENCRYPTED_STORES_PREFIX + "\n");
		encryptedStores.stream().sorted().forEach(store -> listOfEncryptedStores.append(store).append("\n"));
		byte[] encryptedListOfEncryptedStores = StringUtils.stringToBytes(listOfEncryptedStores.toString());

		ZipEntry zipEntry = new ZipEntry(ENCRYPTED_STORES_ENTRY_NAME);
		zos.putNextEntry(zipEntry);
		// The list itself is encrypted with the same key choice as the stores, so it can only be
		// read with that key.
		zos.write(EncryptedStorageHandler.encrypt(encryptedListOfEncryptedStores, determineEncryptionKey()));
		zos.closeEntry();
	}

	/**
	 * The local crypto key option selects the primary key; otherwise the default key is used. Key
	 * derivation failures are turned into an IOException so callers only deal with I/O errors.
	 */
	private SecretKeySpec determineEncryptionKey() throws IOException {
		if (parameters.getBackupExportOptions().isUseLocalCryptoKey()) {
			return EncryptedStorageHandler.getPrimaryKey();
		}

		try {
			return MelnevoStarter.getDefaultKey();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Each included project becomes a "project/" folder holding its configuration and every
	 * backup-enabled store, written while the project lock (or the temp lock) is held.
	 */
	private void writeProjectStores(ZipOutputStream zos, BackupExportStatus exportStatus)
			throws StorageException, IOException {
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(parameters.getStorageSystemProvider());
		for (String project : projectIndex.getAllKeys()) {
			if (!parameters.getBackupExportOptions().isProjectIncluded(project)) {
				// skip not included projects
				continue;
			}

			// create directory
			writeDirectoryEntry(zos, project);

			// if this project is re-analyzed, then we have to obtain its temp lock instead,
			// because another thread has acquired the full project store lock
			Lock projectLock = parameters.getLockProvider().obtainLock("re_analyze_project_store_" + project);
			// Both locks are obtained by name for every project, but only the one returned by
			// getLock is held and released below.
			Lock tempProjectLock = parameters.getLockProvider().obtainLock("re_analyze_temp_store_" + project);
			Lock lock = getLock(projectLock, tempProjectLock,
					projectIndex.getProjectWithoutAliasResolution(project));
			// Everything after acquiring the lock sits inside the try, so the lock is released
			// even if writing the store fails.
			try {
				// this is the real project ID used by the partition. During re-analysis, this
				// is not the same as the project's name (which is usually used as partition
				// name)
				String projectStorage = project;
				// Holding the temp lock means the project is being re-analyzed or deleted, so its
				// data is read from the temp partition. ZIP entry names still use the plain
				// project name, so the backup looks the same either way.
				if (lock == tempProjectLock) {
					projectStorage = "re_analyze_temp_partition_" + project;
				}
				IStorageSystem projectStorageSystem = IndexUtils
						.openProjectStorageSystem(parameters.getStorageSystemProvider(), projectStorage);
				writeProjectConfigurationEntry(zos, project, projectStorageSystem);

				IndexSchema projectSchema = new SchemaAwareStorageSystem(projectStorageSystem).getSchema();
				Set<String> storesToBackup = getStoresToBackup(projectSchema);
				int count = 0;
				for (String storeName : storesToBackup) {
					count++;
					exportStatus.setStatusMessage(
							"Exporting store " + storeName + " for project " + project + " (" + count + " of "
									+ storesToBackup.size() + ")");
					// Store entries are named "project/store", which also is the name recorded in
					// the encrypted-stores list.
					writeStore(zos, project + "/" + storeName, projectStorageSystem.openStore(storeName),
							projectSchema.getEntry(storeName));
				}
			} finally {
				// make sure we always release the obtained lock
				lock.unlock();
			}

			exportStatus.info("Backup of project " + project + " completed");
		}
	}

	/**
	 * Returns the lock that can be acquired. We wait for the main project lock; while
	 * the project is being re-analyzed or deleted, the temp lock is used instead if
	 * it can be acquired.
	 */
	private static Lock getLock(Lock projectLock, Lock tempProjectLock, ProjectInfo projectInfo) {
		// This polls once per second with no timeout, so it can block indefinitely while another
		// holder keeps the project lock and the project is not re-analyzing or being deleted. The
		// project info is read once before the loop, so a status change during the wait is not
		// noticed.
		while (!projectLock.tryLock()) {
			if (projectInfo.isDeletingOrReanalyzing()) {
				if (tempProjectLock.tryLock()) {
					return tempProjectLock;
				}
			}
			ThreadUtils.sleep(1000);
		}

		return projectLock;
	}

	/** Creates a directory entry, e.g. "project/". */
	private static void writeDirectoryEntry(ZipOutputStream zos, String directory) throws IOException {
		// The trailing slash marks the entry as a directory in the ZIP format. The entry has no
		// content.
		ZipEntry previousGitProjectsFile = new ZipEntry(directory + "/");
		zos.putNextEntry(previousGitProjectsFile);
		zos.closeEntry();
	}

	/** Writes the project config to a separate entry. */
	private static void writeProjectConfigurationEntry(ZipOutputStream zos, String project,
													   IStorageSystem projectStorageSystem) throws StorageException, IOException {
		ProjectConfiguration projectConfig = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem);
		String xmlContent = MelnevoVersionContainer.toXml(projectConfig, EProjectConfigurationVersion.CURRENT_VERSION);
		ZipEntry zipEntry = new ZipEntry(project + "/" + PROJECT_CONFIGURATION_ENTRY_NAME);
		zos.putNextEntry(zipEntry);
		zos.write(StringUtils.stringToBytes(xmlContent));
		zos.closeEntry();
	}

	/**
	 * Stores with a dedicated format are handled by name: configurations are exported as versioned
	 * XML, and external descriptions are written after the loop as JSON or files. Every other
	 * backup-enabled global store is written raw.
	 */
	private void writeGlobalStores(ZipOutputStream zipOutputStream, BackupExportStatus exportStatus)
			throws StorageException, IOException {
		SchemaAwareStorageSystem globalStorageSystem = IndexUtils
				.getGlobalPartition(parameters.getStorageSystemProvider());
		IndexSchema schema = globalStorageSystem.getSchema();
		Set<String> storesToBackup = getStoresToBackup(schema);
		int count = 0;
		for (String storeName : storesToBackup) {
			count++;
			exportStatus.setStatusMessage(
					"Exporting global store " + storeName + " (" + count + " of " + storesToBackup.size() + ")");
			switch (storeName) {
				case "analysis-profiles":
					AnalysisProfileIndex analysisProfileIndex = globalStorageSystem
							.openGlobalIndex(AnalysisProfileIndex.class, null);
					writeAnalysisProfiles(zipOutputStream, analysisProfileIndex);
					break;
				case "metric-threshold-configurations":
					MetricThresholdConfigurationIndex thresholdConfigurationIndex = globalStorageSystem
							.openGlobalIndex(MetricThresholdConfigurationIndex.class, null);
					exportThresholdConfigurations(zipOutputStream, thresholdConfigurationIndex);
					break;
				// Both external-description cases must stay in the switch, otherwise the default
				// branch would also write them as raw stores in addition to the export after the
				// loop.
				case "external-findings-groups-descriptions":
					// Skip for now. We export them later with the code below...
					break;
				case "external-metrics":
					// Skip for now. We export them later with the code below...
					break;
				default:
					writeStore(zipOutputStream, storeName, globalStorageSystem.openStore(storeName),
							schema.getEntry(storeName));
			}
		}

		// The external descriptions are exported even if their stores are not marked for backup in
		// the schema.
		ExternalFindingsGroupDescriptionIndex externalFindingsDescriptionsIndex = globalStorageSystem
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
		writeExternalFindingsDefinitions(zipOutputStream, externalFindingsDescriptionsIndex);
		ExternalMetricsDescriptionIndex externalMetricsIndex = globalStorageSystem
				.openGlobalIndex(ExternalMetricsDescriptionIndex.class, null);
		writeExternalMetricsDefinitions(zipOutputStream, externalMetricsIndex);
		exportStatus.info("Completed backup of global data");
	}

	private static void writeAnalysisProfiles(ZipOutputStream zipOutputStream,
											  AnalysisProfileIndex analysisProfileIndex) throws StorageException, IOException {
		List<AnalysisProfile> analysisProfiles = analysisProfileIndex.getAllEntries().extractSecondList();

		Function<NamedConfigurableObjectBase, String> toXmlFunction = configuration -> MelnevoVersionContainer
				.toXml((AnalysisProfile) configuration, EAnalysisProfileVersion.CURRENT_VERSION);

		exportXmlConfiguration(zipOutputStream, analysisProfiles, ANALYSIS_PROFILE_ENTRY_PREFIX, "tsanalysisprofile",
				toXmlFunction);
	}

	private static void exportThresholdConfigurations(ZipOutputStream zipOutputStream,
													  MetricThresholdConfigurationIndex thresholdConfigurationIndex) throws StorageException, IOException {
		List<MetricThresholdConfiguration> configurationEntries = thresholdConfigurationIndex.getAllEntries()
				.extractSecondList();

		Function<NamedConfigurableObjectBase, String> toXmlFunction = configuration -> MelnevoVersionContainer
				.toXml((MetricThresholdConfiguration) configuration, EMetricThresholdConfigurationVersion.CURRENT_VERSION);

		exportXmlConfiguration(zipOutputStream, configurationEntries, METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX,
				"tsthresholds", toXmlFunction);
	}

	/**
	 * Entry names come from configuration names made filesystem-safe and then unique, so two
	 * configurations whose safe names match do not collide. Only names within one call are
	 * compared, so uniqueness holds per folder prefix.
	 */
	private static void exportXmlConfiguration(ZipOutputStream zipOutputStream,
			List<? extends NamedConfigurableObjectBase> configurationEntries, String folderPrefix, String fileExtension,
			Function<NamedConfigurableObjectBase, String> toXmlFunction) throws IOException {

		Set<String> usedNames = new HashSet<>();

		for (NamedConfigurableObjectBase configuration : configurationEntries) {
			// make name safe
			String name = FileSystemUtils.toSafeFilename(configuration.getName());

			// ensure that name is unique
			name = StringUtils.createUniqueName(name, usedNames);
			usedNames.add(name);

			ZipEntry zipEntry = new ZipEntry(folderPrefix + name + "." + fileExtension);
			zipOutputStream.putNextEntry(zipEntry);
			String xml = toXmlFunction.apply(configuration);
			zipOutputStream.write(StringUtils.stringToBytes(xml));
			zipOutputStream.closeEntry();
		}
	}

	/**
	 * Writes a store into a ZIP entry inside the backup ZIP file.
	 */
	private void writeStore(ZipOutputStream zipOutputStream, String storeName, IStore store, SchemaEntry schemaEntry)
			throws IOException, StorageException {
		// wrap encrypted stores
		IStore storeToWrite = store;
		// Encrypted stores are written through an EncryptingStore and recorded by entry name, so
		// the reader knows which entries to decrypt.
		boolean encrypted = EncryptedStorageHandler.isEncrypted(schemaEntry);
		if (encrypted) {
			storeToWrite = new EncryptingStore(storeToWrite);
			encryptedStores.add(storeName);
		}

		ZipEntry zipEntry = new ZipEntry(storeName);
		zipOutputStream.putNextEntry(zipEntry);
		// The encrypted branch builds the whole exported store in memory before encrypting it in
		// one piece, so memory use grows with store size. The plain branch streams straight into
		// the entry.
		if (encrypted) {
			// encrypt in memory and write at once into the ZIP entry
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			StorageUtils.exportStore(storeToWrite, dos);
			dos.close();

			zipOutputStream.write(EncryptedStorageHandler.encrypt(baos.toByteArray(), determineEncryptionKey()));
		} else {
			DataOutputStream dos = new DataOutputStream(zipOutputStream);
			StorageUtils.exportStore(storeToWrite, dos);
			// Only a flush, not a close: closing the DataOutputStream would close the
			// ZipOutputStream underneath it.
			dos.flush();
		}
		zipOutputStream.closeEntry();
	}

	/** Returns all store names that are set to be backed up. */
	private static Set<String> getStoresToBackup(IndexSchema indexSchema) {
		// A HashSet gives no ordering, so the store order inside the ZIP and the "n of m" progress
		// order can differ between runs.
		Set<String> storesToBackup = new HashSet<>();
		for (String storeName : indexSchema.getEntryNames()) {
			SchemaEntry entry = indexSchema.getEntry(storeName);
			if (entry.getStorageOptions().contains(EStorageOption.BACKUP)) {
				storesToBackup.add(storeName);
			}
		}
		return storesToBackup;
	}

	/** Stores the definitions of external metrics in the backup. */
	private static void writeExternalMetricsDefinitions(ZipOutputStream zipOutputStream,
														ExternalMetricsDescriptionIndex externalMetricsIndex) throws IOException, StorageException {
		String json = JsonUtils.serializeToJSON(externalMetricsIndex.getAllMetrics());
		// getBytes() without a charset uses the platform default encoding, unlike the StringUtils
		// conversion used elsewhere in this class.
		writeByteArrayToZipFile(zipOutputStream, json.getBytes(),
				"custom-external-metrics/metric-entries.json");
	}

	/** Stores all external finding and group descriptions in the backup. */
	private static void writeExternalFindingsDefinitions(ZipOutputStream zipOutputStream,
			ExternalFindingsGroupDescriptionIndex externalFindingsDescriptionIndex)
			throws IOException, StorageException {
		for (EAnalysisTool analysisTool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			String descriptionStoragePath = ExternalAnalysisFindingsConfiguration
					.getExternalFindingDescriptionsWorkspacePath(analysisTool);
			String groupStoragePath = ExternalAnalysisFindingsConfiguration
					.getExternalFindingGroupsWorkspacePath(analysisTool);
			// For CUSTOM, descriptions and groups come from the global index and are serialized to
			// JSON. The other tools' files are copied from disk under the same workspace paths.
			if (analysisTool == EAnalysisTool.CUSTOM) {
				// Custom findings configuration are stored inside storage systems, not on disk.
				// Therefore, the export object has to be serialized here.
				String json = JsonUtils.serializeToJSON(externalFindingsDescriptionIndex.getDescriptions());
				writeByteArrayToZipFile(zipOutputStream, json.getBytes(), descriptionStoragePath);

				String groupJson = JsonUtils.serializeToJSON(externalFindingsDescriptionIndex.getGroups());
				writeByteArrayToZipFile(zipOutputStream, groupJson.getBytes(), groupStoragePath);
			} else {
				writeFileToBackup(zipOutputStream,
						ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsFile(analysisTool),
						descriptionStoragePath);
				writeFileToBackup(zipOutputStream,
						ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(analysisTool), groupStoragePath);
			}
		}
	}

	private static void writeFileToBackup(ZipOutputStream zipOutputStream, File file, String storagePath)
			throws IOException {
		// A missing or null file is skipped silently, so the backup has no entry for it rather
		// than an empty one.
		if (file == null || !file.exists()) {
			return;
		}

		byte[] bytes = FileSystemUtils.readFileBinary(file);
		writeByteArrayToZipFile(zipOutputStream, bytes, storagePath);
	}

	/** Writes a binary file into a ZIP entry. */
	public static void writeByteArrayToZipFile(ZipOutputStream zipOutputStream, byte[] data, String storagePath)
			throws IOException, FileNotFoundException {
		ZipEntry zipEntry = new ZipEntry(storagePath);
		zipOutputStream.putNextEntry(zipEntry);
		zipOutputStream.write(data);
		zipOutputStream.closeEntry();
	}

}
