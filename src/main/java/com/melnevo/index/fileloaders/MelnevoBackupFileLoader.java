package com.melnevo.index.fileloaders;

import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupReader;
import com.melnevo.index.backup.read.BackupReadingParameters;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Loads backups for Melnevo.
 */
public class MelnevoBackupFileLoader implements IFileLoader {

	public static final String EXTENSION = "zip";

	@Override
	public String loadFile(File file, IStorageSystemProvider mainStorageSystemProvider,
						   IMessageBroker messageBroker, SpecificationLoader specificationLoader) throws IOException {
		try {
			try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
				BackupImportOptions backupImportOptions = new BackupImportOptions().setImportGlobalData(true);
				BackupReadingParameters parameters =
						new BackupReadingParameters(backupImportOptions, mainStorageSystemProvider,
								messageBroker, specificationLoader,
								MelnevoWorkingDirectoryOption.getWorkingDirectory(mainStorageSystemProvider),
								new SimpleLogger());
				BackupImportStatus status = BackupReader.importBackupData(inputStream, parameters);
				if (status.getStatus() == EBackupStatus.FAILURE) {
					throw new IOException("Loading " + file + " failed: " + status.getStatusMessage());
				}
			}
		} catch (SolmeRioException e) {
			throw new IOException("Could not import backup: " + file, e);
		}
		return "Successfully loaded: " + file;
	}
}
