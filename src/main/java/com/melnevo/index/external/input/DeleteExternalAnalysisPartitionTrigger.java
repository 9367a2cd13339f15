/*
 * Deletes one whole external-analysis partition, whose name comes from the job parameter, from the
 * project's storage. execute creates a temporary "__delete" directory under the working directory.
 * Inside it, it runs an ExternalAnalysisResultsIndexModifier with a temporary on-disk store
 * factory, removes the partition and then lets the modifier schedule a rollback if it decides one
 * is needed.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.external.tools.ExternalAnalysisResultsIndexModifier;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StoreFactory;

/** Trigger to delete entire partition for external analysis */
public class DeleteExternalAnalysisPartitionTrigger extends PrivilegedTriggerBase {

	@Override
	public void execute() throws StorageException {
		String partition = jobDescriptor.getParameter();

		String workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(rootStorageSystemProvider);
		File temporaryStorageDirectory;
		try {
			temporaryStorageDirectory = StoreFactory.createTemporaryStorageDirectory(workingDirectory, "__delete");
		} catch (IOException e) {
			// execute may only throw StorageException, so a failure to create the scratch
			// directory is wrapped.
			throw new StorageException(e);
		}
		StoreFactory.runWithTemporaryOnDiskStoreFactory(factory -> {
			ExternalAnalysisResultsIndexModifier modifier = new ExternalAnalysisResultsIndexModifier(
					rootStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName()), factory);
			modifier.deleteEntirePartition(partition);
			// This runs after the delete and within the same temporary-store scope, so any
			// rollback reflects the completed deletion.
			modifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(), messageBroker);
		}, temporaryStorageDirectory);
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

}
