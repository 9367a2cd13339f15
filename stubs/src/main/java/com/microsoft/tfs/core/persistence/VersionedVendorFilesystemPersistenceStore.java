// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.persistence;

import java.io.File;

/** Filesystem store whose child stores are of this type too. */
public class VersionedVendorFilesystemPersistenceStore extends FilesystemPersistenceStore {

	/** Constructor. */
	protected VersionedVendorFilesystemPersistenceStore(File directory) {
		super(directory);
	}

	@Override
	public FilesystemPersistenceStore getChildStore(String name) {
		return new VersionedVendorFilesystemPersistenceStore(new File(getDirectory(), name));
	}
}
