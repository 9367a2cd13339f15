package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/**
 * Interface defining basic information about a storage.
 * 
 */
public interface IStorageInfo {

	/** Returns the project identifier. */
	String getProjectName();

	/** Returns the project storage system. */
	SchemaAwareStorageSystem getProjectStorageSystem();

	/** Returns the global storage system. */
	SchemaAwareStorageSystem getGlobalStorageSystem();
}
