package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;

import org.apache.commons.lang3.RandomStringUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility class for ABAP repositories, used e.g. by the {@link AbapRepositoryUpdater}. */
public abstract class AbapRepositoryUtil {

	private static final int EXPORT_HISTORY_ID_MAX_LENGTH = 20;
	private static final int RANDOM_ID_LENGTH = 8;

	private static final String REPOSITORY_IDENTIFIER_FILE = ".repository-id";

	/**
	 * Creates a new identifier for a repository, consisting of the alphanumeric characters of the configuration ID
	 * followed by a random upper case string. This identifier is used to prefix the file names of uploaded ABAP exports,
	 * in order to separate repository uploads that are submitted to this Melnevo instance from
	 * different SAP systems and/or SAP repositories.
	 * <p>
	 * The result contains only alphanumeric characters to be safe when processed by different systems.
	 * While the programming language ABAP allows other characters in file names, some might be problematic
	 * when importing the file names as Java Strings.
	 * </p>
	 */
	private static String createRepositoryIdentifier(String configurationId) {
		// Stripping may leave an empty string, which gives an identifier of just "_" plus the
		// random part.
		configurationId = configurationId.replaceAll("[^A-Za-z0-9]", "");
		String randomPart = RandomStringUtils.randomAlphabetic(RANDOM_ID_LENGTH).toUpperCase();
		// Keeps at most 11 characters of the configuration ID so that, with "_" and the 8 random
		// letters, the total is at most 20. For example, "my-config.prod" becomes
		// "myconfigpro_ABCDEFGH".
		String identifier = StringUtils.truncate(configurationId, EXPORT_HISTORY_ID_MAX_LENGTH - RANDOM_ID_LENGTH - 1, "") + "_" + randomPart;
		return identifier;
	}

	/**
	 * Returns the identifier stored in the identifier file of the given repository location, or creates a new
	 * identifier file if none exists. No synchronization is done here, so concurrent creation could result in
	 * different file names from then on.
	 */
	public static String getOrCreateRepositoryIdentifier(File repositoryLocation, String configuratoinId) throws StorageException {
		File repostiryIdentifierFile = new File(repositoryLocation, REPOSITORY_IDENTIFIER_FILE);
		// The first call persists the ID, and later calls reuse the file's content as is.
		// Concurrent first calls may therefore write different IDs.
		if (!repostiryIdentifierFile.exists()) {
			return createNewRepositoryIdentifierFile(repostiryIdentifierFile, configuratoinId);
		} else {
			try {
				return FileSystemUtils.readFileUTF8(repostiryIdentifierFile);
			} catch (IOException e) {
				throw new StorageException("Unable to read ABAP repostiroy identifier file " + repostiryIdentifierFile,
						e);
			}
		}
	}

	public static boolean repositoryIdentifierExists(File repositoryLocation) {
		File repostiryIdentifierFile = new File(repositoryLocation, REPOSITORY_IDENTIFIER_FILE);
		return repostiryIdentifierFile.exists();
	}

	private static String createNewRepositoryIdentifierFile(File repositoryIdentifierFile, String configurationId)
			throws StorageException {
		String id = createRepositoryIdentifier(configurationId);
		try {
			FileSystemUtils.writeFileUTF8(repositoryIdentifierFile, id);
			return id;
		} catch (IOException e) {
			throw new StorageException("Unable to create ABAP repostiroy identifier file " + repositoryIdentifierFile,
					e);
		}
	}

	/* package */ static String getWorkingDirectory(ServerOptionIndex serverOptionIndex) throws StorageException {
		MelnevoWorkingDirectoryOption workingDirectoryOption = ServerOptionRegistry.getInstance()
				.getServerOption("ts.working.directory", MelnevoWorkingDirectoryOption.class,
						serverOptionIndex);

		String workingDirectory = workingDirectoryOption.workingDirectory;

		// A missing or empty working directory is rejected, since all repository paths are built
		// from it.
		if (StringUtils.isEmpty(workingDirectory)) {
			throw new StorageException("No working directory configured. Please configure one under Admin > Settings");
		}

		return workingDirectory;
	}

	/** Creates the handle to a repository location with the given configuration ID and the given path fragment. */
	public static CanonicalFile buildRepositoryLocation(String configurationId, String subPath,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// With an empty subPath the path ends in "/". CanonicalFile normalizes it to the
		// configuration directory.
		String repositoryPathname = getWorkingDirectory(serverOptionIndex) + "/" + "sap.abap.system"
				+ "/" + configurationId + "/" + subPath;
		try {
			return new CanonicalFile(repositoryPathname);
		} catch (IOException e) {
			throw new StorageException("Cannot access repository location at '" + repositoryPathname + "'", e);
		}
	}

	/** Creates the handle to a repository location with the given configuration ID. */
	public static CanonicalFile buildRepositoryLocation(String configurationId, ServerOptionIndex serverOptionIndex)
			throws StorageException {
		return buildRepositoryLocation(configurationId, "", serverOptionIndex);
	}

	/** Creates a new uniform zip file name for ABAP updates. */
	/* package */ static String createZipFileName(EUpdateMode updateMode, String repositoryIdentifier, LocalDateTime time) {
		// Uses the first four letters of the mode name as the suffix, for example INCREMENT gives
		// "incr". Any mode name shorter than four characters would throw.
		String suffix = updateMode.name().substring(0, 4).toLowerCase();
		return String.format(AbapRepositoryUpdater.FILENAME_FORMAT, repositoryIdentifier,
				AbapGitImporterUtils.ZIP_TIMESTAMP_FORMATTER.format(time), suffix);
	}
}
