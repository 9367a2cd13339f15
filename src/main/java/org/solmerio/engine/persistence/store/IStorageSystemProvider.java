package org.solmerio.engine.persistence.store;

import java.util.Optional;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;

/**
 * Provider of storage systems.
 */
public interface IStorageSystemProvider extends AutoCloseable {

	/** Provides the corresponding storage system. */
	IStorageSystem openStorageSystem(String storageSystemIdentifier) throws StorageException;

	/**
	 * Provides the corresponding storage system for the given internal
	 * project ID.
	 */
	default IStorageSystem openStorageSystem(InternalProjectId storageSystemIdentifier) throws StorageException {
		// Opening by project ID goes through the string overload, with the ID's toString form as
		// the identifier. Implementations only need to handle the string version.
		return openStorageSystem(storageSystemIdentifier.toString());
	}

	/** Removes the corresponding storage system. */
	void removeStorageSystem(String storageSystemIdentifier) throws StorageException;

	/** {@inheritDoc} */
	@Override
	void close() throws StorageException;

	/**
	 * Returns the corresponding capability.
	 * 
	 * @return an {@link Optional} instance, which contains the capability, if it is supported otherwise it is empty.
	 */
	<T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> clazz);
	
	/**
	 * Prepares the storage system for the given ID for use.
	 */
	default void warmUpStorageSystem(InternalProjectId internalProjectId) throws StorageException {
		// NO-OP by default
	}

}
