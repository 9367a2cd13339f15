package com.melnevo.index.backup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Backup target. Backups are only considered complete once the output stream
 * is closed.
 */
public interface IBackupTarget {

	/**
	 * File extension shared by targets that store backups as zip files.
	 */
	String ZIP_EXTENSION = ".zip";

	/** Returns an output stream that should receive the contents of the backup. */
	OutputStream getOutputStream() throws IOException;

	/**
	 * Returns an input stream providing the contents of the backup.
	 * Implementations of this method are optional.
	 */
	InputStream getInputStream() throws IOException;

	/** Delete the backup file if it exists. */
	void deleteBackupFile() throws IOException;

	/**
	 * Returns this importer as a {@link File}, if supported.
	 * Remote importers do not implement this method and return {@link Optional#empty()}.
	 */
	Optional<File> getLocalFile();

	/**
	 * Returns the metadata for backups that are in the same location according to
	 * {@link BackupLocationInfo#isBackupsOfCurrentMelnevoInstance(BackupInfo)}.
	 * Implementations of this method are optional.
	 */
	List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) throws IOException;

	/** Deletes the provided backups. Implementations of this method are optional. */
	void deleteBackupsInSameLocation(List<BackupInfo> backupsInSameLocation,
			ILogger backupLogger) throws IOException;

	/** Returns a temporary file to use for temporary local operations. */
	static File getTemporaryFile() {
		// The name comes from the current time in milliseconds, so two calls in the same
		// millisecond return the same file.
		return new File(FileSystemUtils.getTmpDir(), "tempBackup" + new Date().getTime() + ".zip");
	}

}
