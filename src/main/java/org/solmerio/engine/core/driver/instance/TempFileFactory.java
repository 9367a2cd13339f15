package org.solmerio.engine.core.driver.instance;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.solmerio.engine.core.driver.error.EnvironmentException;
import org.solmerio.engine.core.driver.error.ErrorLocation;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Hands out names of new files in a temporary directory. The names are unique within the
 * directory; the files themselves are not created, so a name may be used for a file or a
 * directory.
 */
public class TempFileFactory {

	/** Counter making the names unique. */
	private static final AtomicLong COUNTER = new AtomicLong();

	/** The temporary directory. */
	private final File tempDirectory;

	/** Constructor. */
	public TempFileFactory(File tempDirectory) {
		this.tempDirectory = tempDirectory;
	}

	/**
	 * Returns a new file in the temporary directory whose name consists of the prefix, a unique
	 * number and the suffix. The directory is created if needed.
	 *
	 * @throws EnvironmentException
	 *             if the directory cannot be created.
	 */
	public CanonicalFile getTempFile(String prefix, String suffix) throws EnvironmentException {
		if (!tempDirectory.isDirectory() && !tempDirectory.mkdirs() && !tempDirectory.isDirectory()) {
			throw new EnvironmentException("Could not create temporary directory " + tempDirectory,
					new ErrorLocation(TempFileFactory.class), null);
		}
		try {
			CanonicalFile file;
			do {
				file = new CanonicalFile(tempDirectory, prefix + "_" + COUNTER.incrementAndGet() + "_" + suffix);
			} while (file.exists());
			return file;
		} catch (IOException e) {
			throw new EnvironmentException("Could not determine temporary file in " + tempDirectory + ": "
					+ e.getMessage(), new ErrorLocation(TempFileFactory.class), e);
		}
	}
}
