package org.solmerio.lib.commons.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A temporary directory that is deleted, with all its contents, when closed. Meant for
 * try-with-resources blocks.
 */
public class SelfDeletingTempDirectory implements AutoCloseable {

	/** The directory. */
	private final File directory;

	/** Creates a new temporary directory whose name starts with the given prefix. */
	public SelfDeletingTempDirectory(String prefix) throws IOException {
		directory = Files.createTempDirectory(prefix).toFile();
	}

	/** Returns the directory. */
	public File getDirectory() {
		return directory;
	}

	/** Deletes the directory and everything in it. */
	@Override
	public void close() throws IOException {
		FileSystemUtils.deleteRecursively(directory.toPath());
	}
}
