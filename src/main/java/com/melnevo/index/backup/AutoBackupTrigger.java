/*
 * Runs on the schedule of AutoBackupOption and writes one backup ZIP of global data and all
 * projects. The ZIP goes to the target resolved from the configured storage location, and older
 * backups there may then be pruned. Failures during writing or cleanup are logged rather than
 * thrown.
 */
package com.melnevo.index.backup;

import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.backup.write.BackupWritingParameters;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Automatically creates backups for all projects with the currently configured settings for configuration storage
 * location and crypto key.
 */
public class AutoBackupTrigger extends OptionScheduledTriggerBase {

	/** The actual execution. */
	@Override
	public void execute() throws StorageException {
		AutoBackupOption option = getTriggeringOption(AutoBackupOption.class);
		// The output URI comes from the instance configuration, the option and this timestamp.
		// Cleanup later takes its own, slightly later, now.
		BackupLocationInfo backupLocationInfo = new BackupLocationInfo(instanceConfiguration, option,
				ZonedDateTime.now());

		try {
			ExternalCredentialsIndex externalCredentialsIndex = IndexUtils
					.openGlobalIndex(rootStorageSystemProvider, ExternalCredentialsIndex.class);
			TemporaryFileIndex fileIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider,
					TemporaryFileIndex.class);
			IBackupTarget target = BackupTargetFactory
					.getTargetForUri(backupLocationInfo.getOutputUri(), externalCredentialsIndex, fileIndex);

			// The crypto flag is inverted: useDefaultCryptoKey=true leads to
			// setUseLocalCryptoKey(false).
			BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(true)
					.setIncludeAllProjects(true).setUseLocalCryptoKey(!option.useDefaultCryptoKey);
			new BackupWriter(new BackupWritingParameters(exportOptions, rootStorageSystemProvider, lockProvider))
					.writeBackupZip(target.getOutputStream(), new BackupExportStatus(exportOptions));

			// Cleanup runs only after the ZIP has been written. BackupCleaner always keeps the
			// newest backup it lists.
			if (option.isBackupCleanupActive()) {
				new BackupCleaner(option, ZonedDateTime.now(), ZoneId.systemDefault(), getLogger())
						.cleanupBackups(backupLocationInfo, target);
			}
		} catch (IOException | SolmeRioException e) {
			// An IOException or SolmeRioException ends the run with an error log, so a failed
			// write also skips cleanup.
			getLogger().error("Failed to create backup file " + backupLocationInfo + ": " + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
