package com.melnevo.index.backup;

/**
 * The versions of the structure of backup ZIP files (the names of their entries). Whenever the
 * structure changes, a new constant has to be added at the end whose {@link #migrate(String)}
 * converts an entry name of the previous version into its name in the new version. The version
 * is written into the entry {@code Backup-Zip-File-Version} of each backup; backups without this
 * entry have the first version.
 */
public enum EBackupZipFileVersion {

	/** The first version; there is nothing to migrate into it. */
	FILE_VERSION_V1 {
		@Override
		public String migrate(String entryName) {
			return entryName;
		}
	};

	/** The current version. */
	public static final EBackupZipFileVersion CURRENT_VERSION = values()[values().length - 1];

	/** Converts the name of an entry in the previous version into its name in this version. */
	public abstract String migrate(String entryName);
}
