/*
 * Runs a backup import as a status-reporting trigger. It opens the external-credentials and
 * temporary-file indexes, imports each configured URI in order into the shared BackupImportStatus,
 * and finally deletes the input files if the options ask for it. Each URI is resolved to an
 * IBackupTarget through BackupTargetFactory, and its stream is passed to BackupReader together
 * with one BackupReadingParameters built for the whole run. A failure for one URI marks the
 * overall status and every still-running project as failed, but later URIs are still imported.
 * finish() runs once after the loop, so a FAILURE set along the way stays the overall result.
 */
package com.melnevo.index.backup.read;

import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.StatusReportingTriggerBase;
import com.melnevo.index.backup.TemporaryFileIndex;

import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.EStartableComponent;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Imports backups and persists the import status in {@link BackupImportStatusIndex}.
 */
public class BackupImportTrigger extends StatusReportingTriggerBase<BackupImportStatus, BackupImportStatusIndex> {

	/** Used to resolve external importUrl entries to their credentials. */
	private ExternalCredentialsIndex externalCredentialsIndex;

	/** Used to access temporary backup target files. */
	private TemporaryFileIndex fileIndex;

	public BackupImportTrigger() {
		super(BackupImportStatusIndex.class);
	}

	@Override
	protected void performAction() throws StorageException {
		try {
			// The indexes are kept in fields because deleteInputFiles resolves the same URIs again
			// after the import and needs them.
			externalCredentialsIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider,
					ExternalCredentialsIndex.class);
			fileIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider, TemporaryFileIndex.class);

			performImport();
		} finally {
			// Runs even when the import throws. If opening an index failed, the targets are
			// resolved with null indexes, and any resulting IOException or SolmeRioException is only
			// logged.
			if (status.getBackupImportOptions().isDeleteAfterImport()) {
				deleteInputFiles();
			}
		}
	}

	private void performImport() throws StorageException {
		String workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(rootStorageSystemProvider);
		// One parameters object is built before the loop and shared by every URI.
		BackupReadingParameters parameters = new BackupReadingParameters(this.status.getBackupImportOptions(),
				rootStorageSystemProvider, messageBroker, specificationLoader, workingDirectory, getLogger());

		this.status.setStatusMessage("Running backup import...");
		for (String importUri : this.status.getBackupImportOptions().getImportUris()) {
			try {
				IBackupTarget target = BackupTargetFactory.getTargetForUri(importUri, externalCredentialsIndex,
						fileIndex);
				// try-with-resources closes the stream even when the reader throws, before the
				// error handler runs.
				try (InputStream inputStream = target.getInputStream()) {
					BackupReader.importBackupData(inputStream, parameters, this.status);
				}
			} catch (Throwable t) {
				// Any failure marks the import as failed and continues with the next URI
				handleFatalImportError(importUri, t);
			}
		}
		// Runs after every URI was tried; an overall FAILURE is kept, and otherwise the greatest
		// project status becomes the result.
		this.status.finish();
	}

	private void deleteInputFiles() {
		for (String importUri : status.getBackupImportOptions().getImportUris()) {
			try {
				// Each URI is resolved to a fresh target, which then deletes its own backup file.
				BackupTargetFactory.getTargetForUri(importUri, externalCredentialsIndex, fileIndex).deleteBackupFile();
			} catch (IOException | SolmeRioException e) {
				// A failed deletion is only logged, so the remaining URIs are still processed;
				// exceptions other than these two stop the loop.
				getLogger().error("Failed to delete " + importUri, e);
			}
		}
	}

	private void handleFatalImportError(String importUrl, Throwable t) {
		String message = "Failed to import from URL " + importUrl + ": " + t.toString();
		status.error(message);
		getLogger().error(message, t);

		// Setting FAILURE on the overall status makes finish() keep it instead of deriving the
		// status from the projects.
		status.setStatus(EBackupStatus.FAILURE);

		for (BackupImportStatus.ImportProgress progress : status.getProjectProgress()) {
			// Only projects still IN_PROGRESS are changed; projects that already ended keep their
			// own status and message.
			if (progress.getStatus() == EBackupStatus.IN_PROGRESS) {
				progress.setStatusMessage("Aborted due to fatal error");
				progress.setStatus(EBackupStatus.FAILURE);
			}
		}

		// The deployment hint is added as a second error only when a "file:" URI failed while
		// running in cloud mode.
		if (importUrl.startsWith("file:") && EStartableComponent.isCloudMode()) {
			status.error(
					"Seems like this instance uses cloud deployment. "
							+ "In this case, either a shared directory between the nodes must be present or remote URLs (e.g. S3) "
							+ "must be used. Check the user guide for details.");

		}
	}
}
