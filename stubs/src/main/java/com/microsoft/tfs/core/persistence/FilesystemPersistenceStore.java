// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.persistence;

import java.io.File;

/** Stores the client's cache, configuration or logs in a directory. */
public class FilesystemPersistenceStore {

	private final File directory;

	/** Constructor. */
	protected FilesystemPersistenceStore(File directory) {
		this.directory = directory;
	}

	/** Returns the store in the named subdirectory. */
	public FilesystemPersistenceStore getChildStore(String name) {
		return new FilesystemPersistenceStore(new File(directory, name));
	}

	/** Returns the directory. */
	protected File getDirectory() {
		return directory;
	}
}
