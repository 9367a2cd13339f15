/*
 * Bundles, in fields that never change, the import options and engine services that BackupReader
 * is given for one import run, plus the directory for temporary unpacking files.
 * BackupImportTrigger creates a single instance before its loop over import URIs, so every backup
 * in a run sees the same values. The constructor stores its arguments as given, without any null
 * checks.
 */
package com.melnevo.index.backup.read;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.lib.commons.logging.ILogger;

/** All parameters used for importing backup data. */
public class BackupReadingParameters {

	/**
	 * The trigger passes its root storage system provider here.
	 */
	private final IStorageSystemProvider storageSystemProvider;
	private final SpecificationLoader specificationLoader;
	/**
	 * The trigger's own logger, so messages from reading go to the same log as the trigger's
	 * errors.
	 */
	private final ILogger logger;
	private final BackupImportOptions backupImportOptions;
	private final IMessageBroker messageBroker;
	/**
	 * Filled by the trigger from MelnevoWorkingDirectoryOption.
	 */
	private final String tempDataStorageDirectory;

	/**
	 * @param tempDataStorageDirectory
	 *            the working directory where temporary files for unpacking can be created.
	 */
	public BackupReadingParameters(BackupImportOptions backupImportOptions,
			IStorageSystemProvider storageSystemProvider, IMessageBroker messageBroker,
			SpecificationLoader specificationLoader, String tempDataStorageDirectory, ILogger logger) {
		this.backupImportOptions = backupImportOptions;
		this.storageSystemProvider = storageSystemProvider;
		this.messageBroker = messageBroker;
		this.specificationLoader = specificationLoader;
		this.tempDataStorageDirectory = tempDataStorageDirectory;
		this.logger = logger;
	}

	/**
	 * The same options object that the import status holds, so the reader and the status share one
	 * set of settings.
	 */
	public BackupImportOptions getBackupImportOptions() {
		return backupImportOptions;
	}

	public String getTempDataStorageDirectory() {
		return tempDataStorageDirectory;
	}

	public IStorageSystemProvider getStorageSystemProvider() {
		return storageSystemProvider;
	}

	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	public SpecificationLoader getSpecificationLoader() {
		return specificationLoader;
	}

	public ILogger getLogger() {
		return logger;
	}
}
