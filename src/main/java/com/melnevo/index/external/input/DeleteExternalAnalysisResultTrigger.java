/*
 * Removes a single commit's external-analysis results, taking the commit from the job's scheduling
 * commit. It follows the same sequence as the partition delete. First it creates a scratch
 * "__delete" directory under the working directory. Then it runs a modifier over the project's
 * storage with a temporary on-disk store factory. If the delete returns false, it stops before
 * scheduling any rollback.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.external.tools.ExternalAnalysisResultsIndexModifier;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StoreFactory;

/**
 * Trigger for explicit removal of the external analysis results of a commit, as
 * scheduled by a user. The deletion is performed eagerly and a rollback is
 * scheduled if needed.
 * 
 * @see ExternalAnalysisResultsIndexModifier#deleteExistingCommit(CommitDescriptor)
 */
public class DeleteExternalAnalysisResultTrigger extends PrivilegedTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		CommitDescriptor deleteCommit = jobDescriptor.getSchedulingCommit();
		getLogger().warn(
				"Explicit removal of external analysis results scheduled by user for commit " + deleteCommit);

		String workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(rootStorageSystemProvider);
		File temporaryStorageDirectory;
		try {
			temporaryStorageDirectory = StoreFactory.createTemporaryStorageDirectory(workingDirectory, "__delete");
		} catch (IOException e) {
			// execute may only throw StorageException, so the IOException is wrapped.
			throw new StorageException(e);
		}
		StoreFactory.runWithTemporaryOnDiskStoreFactory(factory -> {
			ExternalAnalysisResultsIndexModifier modifier = new ExternalAnalysisResultsIndexModifier(
					rootStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName()), factory);
			// A false result means the commit had nothing to delete; logging an error and
			// returning skips rollback scheduling for that case.
			if (!modifier.deleteExistingCommit(deleteCommit)) {
				getLogger().error("Attempted to delete non-existing commit " + deleteCommit);
				return;
			}
			modifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(), messageBroker);
		}, temporaryStorageDirectory);
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		// Priority fully isolated, matching the partition delete trigger, so the deletion is not
		// run alongside other triggers.
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}
}
