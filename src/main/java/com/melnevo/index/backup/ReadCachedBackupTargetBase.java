package com.melnevo.index.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.MarkableFileInputStream;

/**
 * Base class for remote backup targets. For reading, the backup is first copied into a local
 * temporary file (once per target), which is then read; the file is deleted when the JVM exits.
 */
public abstract class ReadCachedBackupTargetBase implements IBackupTarget {

	/** The local copy of the backup (null until it is read for the first time). */
	private File cachedFile;

	/** Writes the whole backup into the given (local, temporary) file. */
	protected abstract void writeToTemporaryFile(File temporaryFile) throws IOException;

	/** {@inheritDoc} Reads the local copy of the backup, which supports marking. */
	@Override
	public synchronized InputStream getInputStream() throws IOException {
		if (cachedFile == null) {
			File temporaryFile = IBackupTarget.getTemporaryFile();
			FileSystemUtils.ensureParentDirectoryExists(temporaryFile);
			temporaryFile.deleteOnExit();
			writeToTemporaryFile(temporaryFile);
			cachedFile = temporaryFile;
		}
		return new MarkableFileInputStream(new FileInputStream(cachedFile));
	}

	/** {@inheritDoc} Remote targets have no local file. */
	@Override
	public Optional<File> getLocalFile() {
		return Optional.empty();
	}
}
