/*
 * Immutable holder for the export options, storage system provider and lock provider that the
 * backup writer reads to choose projects and keys, open partitions and take per-project locks.
 */
package com.melnevo.index.backup.write;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;

/** Parameters required to write a backup ZIP file. */
public class BackupWritingParameters {

	private final IStorageSystemProvider storageSystemProvider;
	private final BackupExportOptions backupExportOptions;
	private final ILockProvider lockProvider;

	/**
	 * Options come first here, unlike the field order; nulls are stored unchecked.
	 */
	public BackupWritingParameters(BackupExportOptions backupExportOptions,
			IStorageSystemProvider storageSystemProvider, ILockProvider lockProvider) {
		this.backupExportOptions = backupExportOptions;
		this.storageSystemProvider = storageSystemProvider;
		this.lockProvider = lockProvider;
	}

	public BackupExportOptions getBackupExportOptions() {
		return backupExportOptions;
	}

	public IStorageSystemProvider getStorageSystemProvider() {
		return storageSystemProvider;
	}

	public ILockProvider getLockProvider() {
		return lockProvider;
	}

}
