package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.repository.sap.abapsystem.rfc.AsynchronousAbapExportFetcher;
import com.melnevo.index.repository.sap.abapsystem.rfc.EScheduledJobState;

import java.time.Duration;
import java.time.Instant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Trigger that processes the asynchronous ABAP exports stored in the {@link AsynchronousAbapExportIndex}.
 * Periodically all scheduled exports are looked up and processed in this trigger and updated. If an update is
 * successful then the entry is deleted from the {@link AsynchronousAbapExportIndex}.
 */
public class AsynchronousAbapUpdateTrigger extends OptionScheduledTriggerBase {
	private static final Logger LOGGER = LogManager.getLogger();
	private SchemaAwareStorageSystem globalStroageSystem;
	private GlobalSapSystemConnectionOption globalSapConnectionOption;
	private ServerOptionIndex serverOptionIndex;
	private AsynchronousAbapExportIndex asynchronousAbapExportIndex;

	@Override
	public void execute() throws StorageException {
		// Shadow mode is checked before any index is opened, so nothing is fetched or deleted
		// while it is on.
		globalStroageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		if (ShadowModeOption.isShadowModeEnabled(globalStroageSystem)) {
			// nothing to do
			return;
		}

		serverOptionIndex = globalStroageSystem.openGlobalIndex(ServerOptionIndex.class, null);
		globalSapConnectionOption = ServerOptionRegistry.getInstance().getServerOption(
				"sap.abap.global", GlobalSapSystemConnectionOption.class, serverOptionIndex);

		asynchronousAbapExportIndex = globalStroageSystem.openGlobalIndex(AsynchronousAbapExportIndex.class, null);
		// A RepositoryException for one export is logged and the loop continues; a
		// StorageException stops the whole run.
		for (AsynchronousAbapExport scheduledExport : asynchronousAbapExportIndex.getAllScheduledAbapExports()) {
			try {
				processScheduledExport(scheduledExport);
			} catch (RepositoryException e) {
				LOGGER.error("Error when fetching result for scheduled export " + scheduledExport, e);
			}
		}
	}

	/**
	 * Tries to get the result for one scheduled export and updates the repository if possible
	 */
	private void processScheduledExport(AsynchronousAbapExport scheduledExport)
			throws StorageException, RepositoryException {
		AbapSystemDescription abapSystemDescription = AbapSystemDescription
				.getInstanceFromOptionIndex(scheduledExport.configurationId, serverOptionIndex);
		// Without a configuration the entry could never be resolved, so it is dropped instead of
		// being retried forever.
		if (abapSystemDescription == null) {
			LOGGER.error("No SAP connection configured for id " + scheduledExport.configurationId
					+ ". Removing leftover scheduled export.");
			deleteFromIndex(scheduledExport);
			return;
		}

		// Exports for configurations with fetching turned off stay in the index untouched and are
		// picked up again once fetching is enabled.
		if (!abapSystemDescription.fetchFromSapSystem) {
			return;
		}
		AsynchronousAbapExportFetcher exportFetcher = new AsynchronousAbapExportFetcher(
				scheduledExport.configurationId, abapSystemDescription, globalSapConnectionOption,
				scheduledExport.functionUnitId);

		// This may delete the entry, but processing still goes on below, so a result that arrives
		// late can still be applied once.
		removeJobsWaitingForLongTime(scheduledExport);

		EScheduledJobState jobState = exportFetcher.getJobState();
		switch (jobState) {
		case PENDING:
			// will be further processed in later runs
			break;
		case ABORTED:
			processErrorAndAbortFurtherQuerying(scheduledExport,
					"execution aboreted with errors, probably a roll back occured");
			deleteFromIndex(scheduledExport);
			break;
		// NOT_FOUND means the unit is no longer known to the system, which is read as finished;
		// whether output exists is then asked for explicitly.
		case NOT_FOUND:
			updateRepositoryIfResultIsAvailable(scheduledExport, exportFetcher, abapSystemDescription);
			break;
		default:
			CCSMAssert.fail("Unknown EScheduledJobState: " + jobState);
		}
	}

	/** Updates the repository if the async job has finished and removes the scheduled export from the index */
	private void updateRepositoryIfResultIsAvailable(AsynchronousAbapExport scheduledExport,
			AsynchronousAbapExportFetcher exportFetcher, AbapSystemDescription abapSystemDescription)
			throws StorageException, RepositoryException {
		boolean hasResult = exportFetcher.execute();
		// No result yet keeps the entry so that a later run asks again, until the wait limit
		// removes it.
		if (!hasResult) {
			LOGGER.debug(() -> "Result fetched for export " + scheduledExport.toString() + " is not present.");
			return;
		}

		LOGGER.debug(() -> "Got result for " + scheduledExport.toString() + ".");
		// The entry is deleted only after the update returns; if the update throws, the entry
		// stays and is retried in the next run.
		updateAbapGitRepository(exportFetcher.getZipContent(), scheduledExport, abapSystemDescription);
		deleteFromIndex(scheduledExport);
	}

	/** Updates the ABAP git repository for the given zip */
	private void updateAbapGitRepository(byte[] zipContent, AsynchronousAbapExport scheduledExport,
			AbapSystemDescription abapSystemDescription) throws StorageException {
		if (zipContent == null) {
			processErrorAndAbortFurtherQuerying(scheduledExport, "returned zip content is null");
			return;
		} else if (zipContent.length == 0) {
			processErrorAndAbortFurtherQuerying(scheduledExport, "returned zip content is empty");
			return;
		}

		AbapRepositoryUpdater repositoryUpdater = new AbapRepositoryUpdater(scheduledExport.configurationId,
				abapSystemDescription.enableArchive, abapSystemDescription.clearTestCoverage, serverOptionIndex,
				globalStroageSystem, getLogger());
		// The working file must be saved before updateRepository reads it; both calls use FULL, so
		// the two modes have to match.
		repositoryUpdater.saveWorkingFile(zipContent, EUpdateMode.FULL);

		try {
			// Always do a full update.
			repositoryUpdater.updateRepository(EUpdateMode.FULL);
		} catch (GitBridgeException e) {
			throw new StorageException("Unable to update Git repositroy", e);
		}
	}

	/** Deletes an item from the index of scheduled exports */
	private void deleteFromIndex(AsynchronousAbapExport scheduledExport) throws StorageException {
		asynchronousAbapExportIndex.removeScheduledAbapExport(scheduledExport);
	}

	/**
	 * Removes scheduled export jobs from the index that are waiting for longer than the configured
	 * {@link GlobalSapSystemConnectionOption#maxAsynchronousWaitHours}.
	 * <p>
	 * CAUTION: If a task is removed from the index, no future attempts to fetch the data will be made!
	 */
	private void removeJobsWaitingForLongTime(AsynchronousAbapExport scheduledExport) throws StorageException {
		long waitTimeSeconds = Duration.between(scheduledExport.scheduleTime, Instant.now()).getSeconds();
		// The limit is given in hours and the age in seconds, e.g. 24 hours allows 86400 seconds.
		if (waitTimeSeconds > (globalSapConnectionOption.maxAsynchronousWaitHours * 3600)) {
			processErrorAndAbortFurtherQuerying(scheduledExport,
					"was scheduled more than " + globalSapConnectionOption.maxAsynchronousWaitHours + " hours ago");
		}
	}

	private void processErrorAndAbortFurtherQuerying(AsynchronousAbapExport scheduledExport, String errorMessage)
			throws StorageException {
		// Removal comes before logging, so the log message is written only if the deletion
		// succeeded.
		deleteFromIndex(scheduledExport);
		LOGGER.error(
				"ABAP export background job " + scheduledExport.getKey() + " " + errorMessage
						+ " - Will not be querried anymore. Check in SAP system for " + "errors.");
	}
}
