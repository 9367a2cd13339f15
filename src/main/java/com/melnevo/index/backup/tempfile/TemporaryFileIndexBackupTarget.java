/*
 * Stores a backup as one named file inside a TemporaryFileIndex, with the name taken from the path
 * of an "index" URI. Writing goes straight into the index, while reading copies the stored file
 * into a temporary file handed in by the read-cached base class. buildURI and the constructor
 * mirror each other: buildURI("nightly.zip") yields the path "/nightly.zip", and the constructor
 * strips the slash again to recover "nightly.zip". Listing or deleting other backups in the same
 * location is not supported, and both calls throw.
 */
package com.melnevo.index.backup.tempfile;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.ReadCachedBackupTargetBase;
import com.melnevo.index.backup.TemporaryFileIndex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An {@link IBackupTarget} that saves the backup in a {@link TemporaryFileIndex}.
 */
public class TemporaryFileIndexBackupTarget extends ReadCachedBackupTargetBase {

	/** The scheme for index backup target URIs. */
	public static final String SCHEME = "index";

	/** The file name of the backup */
	private final String name;

	/** The file index to save the backup in */
	private final TemporaryFileIndex fileIndex;

	/** Constructor. */
	public TemporaryFileIndexBackupTarget(URI backupLocationUri, TemporaryFileIndex fileIndex) {
		// The URI path carries a leading slash (buildURI adds one), so stripping it gives the bare
		// file name used as the key into the index.
		this.name = StringUtils.stripPrefix(backupLocationUri.getPath(), "/");
		this.fileIndex = fileIndex;
	}

	public String getName() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public OutputStream getOutputStream() {
		return fileIndex.writeFile(name);
	}

	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		// FileOutputStream truncates the temporary file first, and try-with-resources closes both
		// streams even when the copy fails.
		try (FileOutputStream output = new FileOutputStream(temporaryFile);
				InputStream input = fileIndex.readFile(name)) {
			FileSystemUtils.copy(input, output);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void deleteBackupFile() throws IOException {
		try {
			fileIndex.deleteFile(name);
		} catch (StorageException e) {
			// Wrapped so that storage failures surface through the IOException that the method
			// signature declares.
			throw new IOException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		throw new UnsupportedOperationException("The backup target " + TemporaryFileIndexBackupTarget.class.getName()
				+ " doesn't support retrieving the backups in the same location as the backup target.");
	}

	/** {@inheritDoc} */
	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos, ILogger logger) {
		throw new UnsupportedOperationException("The backup target " + TemporaryFileIndexBackupTarget.class.getName()
				+ " doesn't support deleting backups in the same location as the backup target.");
	}

	/** Builds an index backup target URI for the given filename. */
	public static URI buildURI(String name) {
		try {
			// The multi-argument URI constructor quotes characters that are illegal in a path, and
			// the path here always begins with a slash, so a URISyntaxException is treated as a
			// programming error rather than a caller error.
			return new URI(SCHEME, null, "/" + name, null);
		} catch (URISyntaxException e) {
			throw new AssertionError(e);
		}
	}

}
