package org.solmerio.engine.persistence.store.capability;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Indicates that a storage system has the ability to provide a backup of its internal stores.
 * See {@link IStorageSystemCapability} for reasoning on the difference regarding {@link IStore}. 
 */
public interface ISnapshotBackupCapability extends IStorageSystemCapability {

	/**
	 * Creates a backup snapshot of each internal store and writes the snapshot into
	 * the provided {@link ISnapshotConsumer}
	 */
	void createSnapshotBackup(ISnapshotConsumer snapshotTarget) throws StorageException, IOException;
	
	/** 
	 * The consumer that is provided to {@link ISnapshotBackupCapability#createSnapshotBackup(ISnapshotConsumer)}.
	 * It allows the inner workings of the {@link #createSnapshotBackup(ISnapshotConsumer)} method to be given
	 * to the user in a streaming way (to avoid large amounts of memory allocation).
	 * In addition, it allows the InputByte-System to dictate the step-order of the creation of the backup so that
	 * the system cannot accidentally be misused (e.g. trying to write data to a store that has not been started
	 * writing yet).
	 */
	public interface ISnapshotConsumer  {

		/**
		 * Function to start the writing of a single store.
		 * Must be closed again using {@link ISnapshotConsumer#endStore()}.
		 */
		public void startStore(String storeName, String storeConfiguration) 
				throws StorageException, IOException;
		
		/**
		 * Function to write one key-value-entry into a store. Must only be called 
		 * after {@link ISnapshotConsumer#startStore(String, String)} has been called.
		 */
		public void writeKeyValue(byte[] key, byte[] value) 
				throws StorageException, IOException;
		
		/** 
		 * Function to end the writing of a single store.
		 * Must only be called after {@link ISnapshotConsumer#startStore(String, String)} has been called. 
		 */
		public void endStore() 
				throws StorageException, IOException;

	}

}
