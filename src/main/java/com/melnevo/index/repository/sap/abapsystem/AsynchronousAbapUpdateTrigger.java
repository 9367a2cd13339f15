/*
 * Polls the SAP system on a schedule for the state of each queued asynchronous ABAP export and,
 * once a result arrives, writes the returned ZIP into the configured repository. execute loads
 * shared state into the fields and walks every stored export. processScheduledExport checks the
 * configuration, the wait time and the bgRFC unit state before fetching the result. Exports are
 * removed from the export index when they fail, run too long, are aborted or have been fetched, so
 * later runs stop querying them.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.repository.sap.abapsystem.rfc.AsynchronousAbapExportFetcher;
import com.melnevo.index.repository.sap.abapsystem.rfc.EScheduledJobState;

import java.time.Duration;
import java.time.Instant;

import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Trigger to query the SAP system about the status of scheduled asynchronous ABAP exports */
public class AsynchronousAbapUpdateTrigger extends OptionScheduledTriggerBase {

	/**
	 * Set afresh by each execute call and read by all helper methods, so the helpers only work
	 * after execute has filled these fields.
	 */
	private SchemaAwareStorageSystem globalStroageSystem;
	private GlobalSapSystemConnectionOption globalSapConnectionOption;
	private ServerOptionIndex serverOptionIndex;
	private AsynchronousAbapExportIndex asynchronousAbapExportIndex;

	@Override
	public void execute() throws StorageException {
		this.globalStroageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);

		// In shadow mode the trigger returns before opening any index or contacting SAP.
		if (ShadowModeOption.isShadowModeEnabled(globalStroageSystem)) {
			return;
		}

		this.serverOptionIndex = globalStroageSystem.openGlobalIndex(ServerOptionIndex.class, null);
		this.globalSapConnectionOption = ServerOptionRegistry.getInstance().getServerOption(
				GlobalSapSystemConnectionOption.OPTION_NAME, GlobalSapSystemConnectionOption.class,
				serverOptionIndex);
		this.asynchronousAbapExportIndex = globalStroageSystem.openGlobalIndex(AsynchronousAbapExportIndex.class, null);

		for (AsynchronousAbapExport scheduledExport : asynchronousAbapExportIndex.getAllScheduledAbapExports()) {
			processScheduledExport(scheduledExport);
		}
	}

	private void processScheduledExport(AsynchronousAbapExport scheduledExport) throws StorageException {
		AbapSystemDescription abapSystemDescription = AbapSystemDescription
				.getInstanceFromOptionIndex(scheduledExport.configurationId, serverOptionIndex);

		// A missing configuration removes the export from the index, because further querying
		// without a configuration is hopeless.
		if (abapSystemDescription == null) {
			processErrorAndAbortFurtherQuerying(scheduledExport,
					"has no SAP connection configured for id " + scheduledExport.configurationId);
			return;
		}

		// skip exports whose configuration does not fetch from the SAP system
		if (!abapSystemDescription.fetchFromSapSystem) {
			return;
		}

		AsynchronousAbapExportFetcher exportFetcher = new AsynchronousAbapExportFetcher(
				scheduledExport.configurationId, abapSystemDescription, globalSapConnectionOption,
				scheduledExport.functionUnitId);

		// This removes and logs exports older than the global limit but does not return, so the
		// job state is still queried for them below.
		removeJobsWaitingForLongTime(scheduledExport);

		EScheduledJobState jobState;
		try {
			jobState = exportFetcher.getJobState();
		} catch (RepositoryException e) {
			throw new StorageException("Unable to get job state for " + scheduledExport.getKey(), e);
		}

		// NOT_FOUND has no case here and falls through to fetching the result, like a finished
		// job.
		switch (jobState) {
		case PENDING:
			return;
		case ABORTED:
			// This already deletes the export, so the following deleteFromIndex call removes the
			// same key a second time.
			processErrorAndAbortFurtherQuerying(scheduledExport,
					"execution aboreted with errors, probably a roll back occured");
			deleteFromIndex(scheduledExport);
			return;
		}

		updateRepositoryIfResultIsAvailable(scheduledExport, exportFetcher, abapSystemDescription);
	}

	/** Fetches result from SAP system and performs update if possible. Otherwise returns */
	private void updateRepositoryIfResultIsAvailable(AsynchronousAbapExport scheduledExport,
			AsynchronousAbapExportFetcher exportFetcher, AbapSystemDescription abapSystemDescription)
			throws StorageException {
		try {
			boolean hasResult = exportFetcher.execute();
			if (!hasResult) {
				return;
			}

			updateAbapGitRepository(exportFetcher.getZipContent(), scheduledExport, abapSystemDescription);
		} catch (RepositoryException e) {
			throw new StorageException("Error when fetching result for scheduled job " + scheduledExport.getKey(), e);
		} finally {
			// Runs on every path: after a successful update, when no result is available yet, and
			// when fetching or updating throws. In each case the export leaves the index.
			deleteFromIndex(scheduledExport);
		}
	}

	private void updateAbapGitRepository(byte[] zipContent, AsynchronousAbapExport scheduledExport,
			AbapSystemDescription abapSystemDescription) throws StorageException {
		// A null or empty result is logged and dropped instead of being passed to the updater.
		if (zipContent == null) {
			processErrorAndAbortFurtherQuerying(scheduledExport, "returned zip content is null");
			return;
		}

		if (zipContent.length == 0) {
			processErrorAndAbortFurtherQuerying(scheduledExport, "returned zip content is empty");
			return;
		}

		AbapRepositoryUpdater repositoryUpdater = new AbapRepositoryUpdater(scheduledExport.configurationId,
				abapSystemDescription.enableArchive, abapSystemDescription.clearTestCoverage, serverOptionIndex,
				globalStroageSystem, getLogger());
		// The working file is saved before updateRepository, which then runs a full update for
		// this configuration.
		repositoryUpdater.saveWorkingFile(zipContent, EUpdateMode.FULL);

		try {
			repositoryUpdater.updateRepository(EUpdateMode.FULL);
		} catch (GitBridgeException e) {
			// GitBridgeException is wrapped so that callers only have to handle StorageException.
			throw new StorageException("Unable to update Git repositroy", e);
		}
	}

	private void deleteFromIndex(AsynchronousAbapExport scheduledExport) throws StorageException {
		asynchronousAbapExportIndex.removeValue(scheduledExport.getKey());
	}

	private void removeJobsWaitingForLongTime(AsynchronousAbapExport scheduledExport) throws StorageException {
		// The age is counted from the stored schedule time to now, in whole seconds.
		long waitTimeSeconds = Duration.between(scheduledExport.scheduleTime, Instant.now()).getSeconds();
		// The hour limit is converted to seconds. With the default 24 hours the limit is 86400, so
		// an export scheduled 25 hours ago (90000 seconds) is dropped.
		if (waitTimeSeconds > globalSapConnectionOption.maxAsynchronousWaitHours * 60 * 60) {
			processErrorAndAbortFurtherQuerying(scheduledExport,
					"was scheduled more than " + globalSapConnectionOption.maxAsynchronousWaitHours + " hours ago");
		}
	}

	/**
	 * Log an error for the given export job and remove it from the index. This method should be called for any kind of
	 * error scenario at which further querying for results is hopeless.
	 */
	private void processErrorAndAbortFurtherQuerying(AsynchronousAbapExport scheduledExport, String errorMessage)
			throws StorageException {
		// The export is deleted before the error is logged, so a failing logger cannot leave it in
		// the index.
		deleteFromIndex(scheduledExport);
		getLogger()
				.error("ABAP export background job " + scheduledExport.getKey() + " " + errorMessage
						+ " - Will not be querried anymore. Check in SAP system for errors.");
	}
}
