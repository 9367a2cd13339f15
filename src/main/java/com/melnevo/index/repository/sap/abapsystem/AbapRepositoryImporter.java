package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.sap.abapsystem.rfc.AbapScovRestarter;
import com.melnevo.index.repository.sap.abapsystem.rfc.SynchronousAbapExportRetriever;

import java.io.File;
import java.util.function.Function;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.logging.ILogger;

/** Import strategy for importing the latest ABAP objects from a SAP system. */
class AbapRepositoryImporter {

	private final ILogger logger;
	private final String sapSystemId;
	private final AbapSystemDescription abapSystemDescription;
	private final Function<EUpdateMode, SynchronousAbapExportRetriever> synchronousAbapExportRetrieverFactory;
	private final AbapRepositoryUpdater repositoryUpdater;
	private final AbapScovRestarter abapScovRestarter;

	AbapRepositoryImporter(AbapRepositoryUpdater repositoryUpdater, String sapSystemId,
			Function<EUpdateMode, SynchronousAbapExportRetriever> synchronousAbapExportRetrieverFactory,
			AbapScovRestarter abapScovRestarter, ILogger logger, AbapSystemDescription abapSystemDescription) {
		this.logger = logger;
		this.sapSystemId = sapSystemId;
		this.abapSystemDescription = abapSystemDescription;
		this.synchronousAbapExportRetrieverFactory = synchronousAbapExportRetrieverFactory;
		this.repositoryUpdater = repositoryUpdater;
		this.abapScovRestarter = abapScovRestarter;
	}

	/**
	 * Fetches ABAP source files from the SAP system, and imports the latest changes
	 * by commiting them into the ABAP repository.
	 */
	void fetchAndImport(EUpdateMode updateMode, File repositoryLocation) throws StorageException {
		// Without fetching, the working directory already holds an export, so the stored ZIPs are
		// only imported. This path never restarts SCOV and never retries.
		if (!abapSystemDescription.fetchFromSapSystem) {
			// pickup archived export from ABAP RFC or File Stub Export,
			// working directory was manually filled with Downloaded Export
			try {
				repositoryUpdater.updateRepository(updateMode);
				return;
			} catch (GitBridgeException e) {
				throw new StorageException("Unable to update ABAP repository at '" + repositoryLocation + "'.", e);
			}
		}

		// Fetch export from ABAP SAP System
		try {
			UpdateResult updateResult = executeSynchronousUpdate(updateMode);

			// Stale or missing coverage triggers a SCOV restart. A failed restart surfaces as a
			// StorageException even though the import succeeded.
			if (updateResult.isCoverageDataOutdatedOrMissing()) {
				tryRestartScov();
			}
		} catch (GitBridgeException e) {

			// Only an incremental update may fall back to a recovery export. A failed full or
			// recovery update has nothing larger to fall back to.
			if (updateMode != EUpdateMode.INCREMENT) {
				throw new StorageException(
						"Unable to synchronize ABAP repository at '" + repositoryLocation + "' with full update.", e);
			} else {
				retryWithRecoveryExport(repositoryLocation, e);
			}
		}
	}

	private UpdateResult executeSynchronousUpdate(EUpdateMode updateMode)
			throws StorageException, GitBridgeException {
		CanonicalFile zipFile = fetchUpdateFromSapSystem(updateMode);
		// A null file means the system sent no content, so the updater is not run and stored ZIPs
		// stay in place until the next fetch.
		if (zipFile == null) {
			logger.info("No ABAP code changes to update.");
			return UpdateResult.NOTHING_UPDATED;
		}
		return repositoryUpdater.updateRepository(updateMode);
	}

	/**
	 * Fetches updated ABAP sources in a new ZIP file created by the ABAP system and
	 * stores the ZIP file in the "working" directory. If the given zip file is
	 * empty or no zip file is available, null is returned.
	 */
	private CanonicalFile fetchUpdateFromSapSystem(EUpdateMode updateMode)
			throws StorageException {
		byte[] zipContent;
		try {
			SynchronousAbapExportRetriever retriever = synchronousAbapExportRetrieverFactory.apply(updateMode);
			zipContent = retriever.getZipContent();
		} catch (RepositoryException e) {
			throw new StorageException("Failed to fetch ABAP source code for system " + sapSystemId, e);
		}
		// Null and zero-length payloads both count as no changes, so no empty ZIP is written.
		if (zipContent == null || zipContent.length == 0) {
			// No zip content received, and hence nothing to save on the working dir.
			return null;
		} else {
			return repositoryUpdater.saveWorkingFile(zipContent, updateMode);
		}
	}

	/**
	 * Tries to restart SCOV and logs the outdated coverage data as a warning.
	 */
	private void tryRestartScov() throws StorageException {
		try {
			AbapScovRestarter.ScovRestartResponse response = abapScovRestarter.restartScov();
			logger.warn("Coverage data is outdated. "+ response.statusMessage);
		} catch (RepositoryException r) {
			throw new StorageException("Coverage data is outdated. Initiating SCOV restart failed.", r);
		}
	}

	/**
	 * Archives the oldest pending ZIP before requesting the recovery export, so it is not applied
	 * again ahead of the recovery ZIP. The thrown exception carries the original incremental
	 * failure as its cause, not the retry failure.
	 */
	private void retryWithRecoveryExport(File repositoryLocation, GitBridgeException e)
			throws StorageException {
		try {
			logger.warn("Error during incremental update of ABAP repository at '" + repositoryLocation
					+ "'. Trying to synchronize repository by requesting a full update.", e);

			repositoryUpdater.archiveOldestZip();
			executeSynchronousUpdate(EUpdateMode.RECOVERY);
		} catch (GitBridgeException eRetry) {
			throw new StorageException(
					"Unable to synchronize ABAP repository at '" + repositoryLocation + "' with recovery update.", e);
		}
	}

}
