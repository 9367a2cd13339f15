package org.solmerio.engine.persistence.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.solmerio.engine.core.configuration.ConfigurationException;
import org.jetbrains.annotations.VisibleForTesting;

/** Verify that the database type doesn't change for a database */
public class DatabaseTypeChecker {

	/**
	 * File name used to store the database type config for a database. This prevents switching database types
	 * accidentally.
	 */
	@VisibleForTesting
	static final String DATABASE_TYPE_FILE_NAME = "MELNEVO.DBNAME";

	/**
	 * Checks whether the type of the given database matches the given configuration.
	 *
	 * @throws ConfigurationException If the database type doesn't match the configuration or the storage directory is
	 *                                invalid.
	 */
	public static void checkDatabaseType(File storageDirectory, String expectedDatabaseType)
			throws ConfigurationException {
		try {
			// A missing directory is left alone and no marker is written; the check happens on the
			// next start once the directory exists.
			if (!storageDirectory.exists()) {
				// If the data directory doesn't exist, we don't know yet.
				return;
			}

			Path keyFile = storageDirectory.toPath().resolve(DATABASE_TYPE_FILE_NAME);
			// The first start with an existing directory records the type, and every later start
			// must match it.
			if (Files.exists(keyFile)) {
				checkDatabaseTypeMatchesExpected(storageDirectory, expectedDatabaseType, keyFile);
			} else {
				Files.writeString(keyFile, expectedDatabaseType);
			}
		} catch (IOException e) {
			throw new ConfigurationException(
					"IO Error occurred attempting to check the database matches the configuration", e);
		}
	}

	/** Checks that the database type is correct. */
	private static void checkDatabaseTypeMatchesExpected(File storageDirectory, String expectedDatabaseType,
			Path keyFile) throws IOException, ConfigurationException {
		String read = Files.readString(keyFile);
		// Surrounding whitespace and case are ignored, so a hand-edited marker such as "rocksdb\n"
		// still matches ROCKSDB.
		if (!read.trim().equalsIgnoreCase(expectedDatabaseType.trim())) {
			throw new ConfigurationException("The configuration specifies a " + expectedDatabaseType
					+ " database, but there is a " + read + " one at " + storageDirectory);
		}
	}
}
