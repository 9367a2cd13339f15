package org.solmerio.engine.persistence.store.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.xodus.XodusStorageSystemProvider;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Creates temporary stores on disk, e.g. for data that is too large to be held in memory while a backup is imported or
 * a store is rewritten. All stores live in one temporary directory and only while
 * {@link #runWithTemporaryOnDiskStoreFactory(IStoreFactoryAction, File)} runs; afterwards the directory is deleted.
 */
public class StoreFactory implements IFactory<IStore, StorageException> {

	/** Cache size of the temporary database in MB. */
	private static final int CACHE_SIZE_MB = 64;

	/** Size of the log files of the temporary database in MB. */
	private static final int LOG_FILE_SIZE_MB = 64;

	/** Name of the storage system holding the temporary stores. */
	private static final String STORAGE_SYSTEM_NAME = "temp";

	/** The storage system holding the temporary stores. */
	private final IStorageSystem storageSystem;

	/** Number of stores created so far, used for unique store names. */
	private int storeCount = 0;

	/** Constructor. */
	private StoreFactory(IStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	/** Creates a new, empty temporary store. */
	@Override
	public synchronized IStore create() throws StorageException {
		storeCount++;
		return storageSystem.openStore("temp-store-" + storeCount);
	}

	/**
	 * Creates a new directory for temporary storage data in the given parent directory (which is created if needed).
	 * The name of the directory starts with the given prefix.
	 */
	public static File createTemporaryStorageDirectory(String parentDirectory, String prefix) throws IOException {
		File parent = new File(parentDirectory);
		FileSystemUtils.ensureDirectoryExists(parent);
		return Files.createTempDirectory(parent.toPath(), prefix).toFile();
	}

	/**
	 * Runs the action with a factory for temporary on-disk stores in the given directory. The stores and the directory
	 * are deleted afterwards, also if the action fails.
	 */
	public static <X extends Exception> void runWithTemporaryOnDiskStoreFactory(IStoreFactoryAction<X> action,
			File directory) throws X, StorageException {
		XodusStorageSystemProvider provider = new XodusStorageSystemProvider(directory, CACHE_SIZE_MB,
				LOG_FILE_SIZE_MB);
		try {
			action.run(new StoreFactory(provider.openStorageSystem(STORAGE_SYSTEM_NAME)));
		} finally {
			try {
				provider.close();
			} finally {
				FileSystemUtils.deleteRecursively(directory);
			}
		}
	}

	/** An action that uses a {@link StoreFactory}. */
	@FunctionalInterface
	public interface IStoreFactoryAction<X extends Exception> {

		/** Runs the action with the given factory. */
		void run(StoreFactory factory) throws X;
	}
}
