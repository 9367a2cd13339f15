/*
 * Stores and reads one backup as a zip file on the local disk, and lists or deletes the other zip
 * backups in the same folder. The constructor fixes the file once: an empty path gives a temporary
 * file from IBackupTarget, and any other path is used with ".zip" appended when missing. Writing
 * refuses to overwrite an existing file and creates missing parent directories, while reading
 * opens the file through MarkableFileInputStream. Backups in the same location are the zip files
 * in the parent folder that the given BackupLocationInfo accepts.
 */
package com.melnevo.index.backup.local;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.IBackupTarget;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.MarkableFileInputStream;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A backup target on the local file system.
 */
public class LocalFileBackupTarget implements IBackupTarget {

	/**
	 * The one file used for writing, reading and deleting; its parent folder is also the folder
	 * scanned for other backups.
	 */
	private final File file;

	/**
	 * @param backupPath The backup path. If this is empty the backup is stored in a temporary file.
	 */
	public LocalFileBackupTarget(String backupPath) {
		if (StringUtils.isEmpty(backupPath)) {
			file = IBackupTarget.getTemporaryFile();
		} else {
			file = getBackupFile(backupPath);
		}
	}

	private static File getBackupFile(String backupPath) {
		// The check ignores case, so "Backup.ZIP" is kept as it is while "backup" becomes
		// "backup.zip".
		if (!backupPath.toLowerCase().endsWith(".zip")) {
			backupPath += ".zip";
		}
		return new File(backupPath);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// A second write to the same path throws here rather than overwriting the earlier backup.
		if (file.exists()) {
			throw new IOException("A backup with the given path already exists.");
		}

		FileSystemUtils.ensureParentDirectoryExists(file);
		return new BufferedOutputStream(new FileOutputStream(file));
	}

	@Override
	public void deleteBackupFile() throws IOException {
		FileSystemUtils.deleteFile(file);
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		// mark- and reset-able stream
		return new MarkableFileInputStream(new FileInputStream(getLocalFile().get()));
	}

	/** Returns the current backup file. */
	@Override
	public Optional<File> getLocalFile() {
		return Optional.of(file);
	}

	private File[] getBackupFiles() {
		// The absolute file is used so that a bare relative name such as "b.zip" still has a
		// parent folder; getParentFile on the relative file would return null.
		File backupFolder = file.getAbsoluteFile().getParentFile();
		File[] zipsInFolder = backupFolder.listFiles(new FileExtensionFilter("zip"));
		// listFiles returns null when the folder is missing or cannot be read, so an empty array
		// is returned and callers need no null check.
		if (zipsInFolder == null) {
			return new File[0];
		}
		return zipsInFolder;
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		File[] zipsInFolder = getBackupFiles();

		List<BackupInfo> backupInfos = new ArrayList<>();
		for (File zipFile : zipsInFolder) {
			// The absolute path becomes the backup identifier that deleteBackupsInSameLocation
			// later turns back into a file.
			BackupInfo backupInfo = new BackupInfo(zipFile.getAbsolutePath(), zipFile.lastModified());
			if (backupLocationInfo.isBackupsOfCurrentMelnevoInstance(backupInfo)) {
				backupInfos.add(backupInfo);
			}
		}

		return backupInfos;
	}

	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos, ILogger logger) {
		// Mapping to a set means a path listed twice is deleted only once.
		Set<String> filesToDelete = CollectionUtils.mapToSet(backupInfos, BackupInfo::getBackupIdentifier);

		for (String file : filesToDelete) {
			// A failed delete only logs a warning, and the loop goes on with the remaining files.
			if (!new File(file).delete()) {
				logger.warn("Unable to delete backup Zip file: " + file);
			}
		}
	}

}
