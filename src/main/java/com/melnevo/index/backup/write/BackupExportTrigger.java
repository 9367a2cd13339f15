/*
 * Runs a backup export by opening the global credentials index and the temporary file index,
 * resolving a target from the target string in the export options, and streaming the backup zip
 * into that target. The outcome is recorded in the status: SUCCESS after the writer returns, or
 * FAILURE with the exception message when an IOException occurs. A StorageException escapes to the
 * caller without setting a status here.
 */
package com.melnevo.index.backup.write;

import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.StatusReportingTriggerBase;
import com.melnevo.index.backup.TemporaryFileIndex;

import java.io.IOException;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Pipeline trigger that creates a backup of the persistence layer and writes it
 * to the configured backup target.
 */
public class BackupExportTrigger extends StatusReportingTriggerBase<BackupExportStatus, BackupExportStatusIndex> {

	/** Constructor. */
	public BackupExportTrigger() {
		super(BackupExportStatusIndex.class);
	}

	/**
	 * Perform the actual backup.
	 */
	@Override
	protected void performAction() throws StorageException {
		ExternalCredentialsIndex externalCredentialsIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider,
				ExternalCredentialsIndex.class);

		TemporaryFileIndex fileIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider,
				TemporaryFileIndex.class);

		try {
			// Both indices are handed to the factory because, depending on the URI, the target may
			// need stored credentials or the temporary file index. A null target string would
			// throw here before any backup is written.
			IBackupTarget backupTarget = BackupTargetFactory.getTargetForUri(
					status.getBackupExportOptions().getBackupTarget().toString(), externalCredentialsIndex, fileIndex);

			// Export the backup zip file
			BackupWritingParameters params = new BackupWritingParameters(status.getBackupExportOptions(),
					rootStorageSystemProvider, lockProvider);
			// SUCCESS on the next line is reached only if writeBackupZip returns without throwing.
			new BackupWriter(params).writeBackupZip(backupTarget.getOutputStream(), status);
			status.setStatusAndMessage(EBackupStatus.SUCCESS, "Backup export completed!");
		} catch (IOException exception) {
			status.setStatusAndMessage(EBackupStatus.FAILURE, "Failed to write backup: " + exception.getMessage());
			getLogger().error("Failed to write backup", exception);
		}
	}

}
