// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.config.persistence;

import com.microsoft.tfs.core.persistence.FilesystemPersistenceStore;

/** Provides the stores the client keeps its files in. */
public interface PersistenceStoreProvider {

	/** Returns the store for cached data. */
	FilesystemPersistenceStore getCachePersistenceStore();

	/** Returns the store for configuration. */
	FilesystemPersistenceStore getConfigurationPersistenceStore();

	/** Returns the store for logs. */
	FilesystemPersistenceStore getLogPersistenceStore();
}
