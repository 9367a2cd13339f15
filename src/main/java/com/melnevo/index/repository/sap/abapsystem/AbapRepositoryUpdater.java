package com.melnevo.index.repository.sap.abapsystem;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.AbapGitImporter;
import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;
import com.melnevo.index.gitbridge.abap.UpdateResult;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.LockFailedException;

/**
 * Does the actual work of updating the repository.
 * <p>
 * Handles the creation of the subdirectories structure, stores the original ZIP
 * files, updates the git repository, stores the credentials and archives the
 * ZIP files.
 */
public class AbapRepositoryUpdater {

	/** The working dir which is used to contain intermediate zip files. */
	private static final String WORKING_DIR = "working";

	/** Name of the folder under which the Git repositories are created. */
	private static final String GIT_DIR = "git";

	/** The user ID for the ABAP repository credentials. */
	private static final String ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS = "ABAP Repositories";

	/** The sub folder - is used for archiving processed ZIP files. */
	private static final String ARCHIVE_DIR = "archive";

	/** The format to be used to create ZIP filenames. */
	/* package */static final String FILENAME_FORMAT = "abap_export_%s_%s_%s.zip";

	/** The ID of the configuration. */
	private final String configurationId;

	/**
	 * The option index - is used by utility methods for reading configuration.
	 */
	private final ServerOptionIndex serverOptionIndex;

	/**
	 * The storage index - is used to store credentials information.
	 */
	private final ExternalCredentialsIndex externalCredentialsIndex;

	/**
	 * Flag if ZIP files should be archived after processing. If not set, they are
	 * simply deleted.
	 */
	private final boolean isArchiveEnabled;

	/**
	 * Flag passed to the importer that indicates whether the exports are handled
	 * as all-delta exports.
	 */
	private final boolean isAllDelta;

	private final ILogger logger;

	private final String exportHistoryId;

	/** Constructor. */
	public AbapRepositoryUpdater(String configurationId, boolean isArchiveEnabled, boolean isAllDelta,
			ServerOptionIndex serverOptionIndex, SchemaAwareStorageSystem globalStorageSytem, ILogger logger)
			throws StorageException {
		this.configurationId = configurationId;
		this.serverOptionIndex = serverOptionIndex;
		this.isArchiveEnabled = isArchiveEnabled;
		this.isAllDelta = isAllDelta;

		externalCredentialsIndex = globalStorageSytem.openGlobalIndex(ExternalCredentialsIndex.class, null);
		exportHistoryId = AbapRepositoryUtil.getOrCreateRepositoryIdentifier(buildRepositoryLocation(""),
				configurationId);
		this.logger = logger;
	}

	/** Performs the actual update of the repository. */
	public UpdateResult updateRepository(EUpdateMode updateMode) throws StorageException, GitBridgeException {
		// Stays NOTHING_UPDATED when the working directory holds no ZIPs. Otherwise it holds only
		// the result of the last ZIP processed.
		UpdateResult lastResult = UpdateResult.NOTHING_UPDATED;

		CanonicalFile repositoryLocation = buildRepositoryLocation(GIT_DIR);
		// Must be checked before the importer runs, since creating the importer may create the
		// directory.
		boolean isNewRepository = !repositoryLocation.exists();
		try (AbapGitImporter abapGitImporter = createImporter(repositoryLocation)) {

			// Iterate over sorted ZIP files contained in working dir while
			// adding them to the Git repository.
			CanonicalFile workingDir = buildRepositoryLocation(WORKING_DIR);
			FileSystemUtils.ensureDirectoryExists(workingDir);
			// ZIPs are applied in sorted order, and each one is archived or deleted right after
			// import. If a ZIP fails, it and every later ZIP stay in the working directory.
			for (CanonicalFile zipFile : AbapGitImporterUtils.getSortedExportZips(workingDir)) {
				UpdateResult result = abapGitImporter.updateRepository(zipFile);

				// Either archive or delete the ZIP file
				archiveOrDeleteZipFile(zipFile, result.isAnyCommitPerformed(), updateMode.archiveUnmodifiedExports);
				lastResult = result;
			}

		} catch (JGitInternalException e) {
			// A lock failure only logs a warning and returns the result collected so far, so the
			// caller treats the run as successful.
			if (e.getCause() instanceof LockFailedException) {
				logger.warn("Can't perform update of ABAP sources for SAP system configuration " + configurationId
						+ " since the Git repository at " + repositoryLocation
						+ " is currently locked. The most likely reason is a second active instance of Melnevo which is accessing the same Git repository location. You may consider to configure the SAP system connection only in one instance or use separate working directories in for the two Melnevo instances.",
						e);
			} else {
				// We do not expect other JGit internal errors to occur. Report it to the user.
				throw createIdentifiableException(
						"Unexpected internal JGit error when updating Git repository for ABAP sources.", e);
			}

		} catch (IOException e) {
			throw new GitBridgeException(e);
		}

		// Credentials are only written when this run created the repository and no entry exists
		// yet, so a repository that existed before never creates them.
		if (isNewRepository && !isAbapAccountCredentialsExisting()) {
			generateAccountCredentials(repositoryLocation);
		}

		return lastResult;
	}

	@VisibleForTesting
	protected AbapGitImporter createImporter(CanonicalFile repositoryLocation) throws GitBridgeException {
		// use default period of 180 days for commits
		return new AbapGitImporter(repositoryLocation, "nomail.com", 180, isAllDelta, logger);
	}

	/** Copies the byte content to a file in the working dir. */
	public CanonicalFile saveWorkingFile(byte[] zipContent, EUpdateMode updateMode) throws StorageException {
		CanonicalFile zipFile = null;
		// The name embeds the history ID and the current time, so the sort order of working ZIPs
		// follows the time of fetching.
		String fileName = AbapRepositoryUtil.createZipFileName(updateMode,
				exportHistoryId, LocalDateTime.now());
		try {
			zipFile = new CanonicalFile(buildRepositoryLocation(WORKING_DIR), fileName);
			FileSystemUtils.writeFileBinary(zipFile, zipContent);
			return zipFile;
		} catch (StorageException | IOException e) {
			throw createIdentifiableException("Unable to write temporary Zip file " + fileName, e);
		}
	}


	private String prependConfigurationId(String message) {
		return configurationId + ": " + message;
	}

	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(prependConfigurationId(message), cause);
	}

	/** Returns the location of the given sub path of the ABAP repository handling. */
	@VisibleForTesting
	protected CanonicalFile buildRepositoryLocation(String subPath) throws StorageException {
		return AbapRepositoryUtil.buildRepositoryLocation(configurationId, subPath, serverOptionIndex);
	}

	/**
	 * Checks whether the given zip file should be archived or deleted and
	 * archives/deletes the file accordingly.
	 *
	 * @param modified                 If true the git repo was modified by the
	 *                                 given ABAP zip file.
	 * @param updateMode               if true the given file is an "all" or
	 *                                 recovery file. These files are always
	 *                                 archived when archives are activated in
	 *                                 the configuration.
	 */
	private void archiveOrDeleteZipFile(CanonicalFile zipFile, boolean modified, boolean updateMode)
			throws StorageException {
		if (shouldBeArchived(modified, updateMode)) {
			try {
				AbapGitImporterUtils.archiveAbapZip(zipFile, modified, buildRepositoryLocation(ARCHIVE_DIR));
			} catch (GitBridgeException e) {
				throw createIdentifiableException("Unable to archive processed file " + zipFile.getName(), e);
			}
		} else {
			try {
				FileSystemUtils.deleteFile(zipFile);
			} catch (IOException e) {
				throw createIdentifiableException("Unable to delete processed file " + zipFile.getName(), e);
			}
		}
	}

	/**
	 * Treats the oldest working ZIP as modified and as an all-or-recovery export, so it is
	 * archived whenever archiving is enabled and deleted otherwise. An empty working directory is
	 * a no-op.
	 */
	protected void archiveOldestZip() throws StorageException {
		try {
			Optional<CanonicalFile> oldestZip = AbapGitImporterUtils
					.getSortedExportZips(buildRepositoryLocation(WORKING_DIR)).stream().findFirst();
			if (oldestZip.isPresent()) {
				archiveOrDeleteZipFile(oldestZip.get(), true, true);
			}
		} catch (IOException e) {
			throw new StorageException("Could not archive oldest zip from working directory", e);
		}
	}

	/** Checks if credentials for ABAP repositories are stored in Storage. */
	private boolean isAbapAccountCredentialsExisting() throws StorageException {
		// Checks a single global entry shared by all ABAP configurations, not one entry per
		// configuration.
		return externalCredentialsIndex.getExternalCredentials(AbapRepositoryUpdater.ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS) != null;
	}

	/**
	 * Store a dummy user credentials for an ABAP repository.
	 * <p>
	 * Note that this credential information is merely for archival reasons.
	 */
	private void generateAccountCredentials(CanonicalFile repositoryLocation) throws StorageException {
		// create  an URI which points to the local file system which is
        // sufficient for the archival purposes
        CanonicalFile sapAbapSytemDir = repositoryLocation.getParentFile().getParentFile();
        ExternalCredentials externalCredentials = new ExternalCredentials(ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS,
				sapAbapSytemDir.toPath().toUri().toString());
		externalCredentialsIndex.setExternalCredentials(externalCredentials);
	}

	/**
	 * Determine if a export file should be archived.
	 * @param modified             flag that indicates whether last update modified
	 *                             the repository.  Only applicable if
	 *                             {@code allOrRecoveryExport} is {@code false}
	 * @param allOrRecoveryExport  True for ALL mode exports, False for all other
	 *                             modes.
	 *
	 * @return {@code true} for a zip file which needs to be stored otherwise
	 *         {@code false}
	 */
	private boolean shouldBeArchived(boolean modified, boolean allOrRecoveryExport) {
		// With archiving disabled, every processed ZIP is deleted regardless of mode.
		if (!isArchiveEnabled) {
			return false;
		}

		if (allOrRecoveryExport) {
			return true;
		}
		// For incremental exports, only ZIPs that produced a commit are kept.
		return modified;
	}

	public String getExportHistoryId() {
		return exportHistoryId;
	}
}
