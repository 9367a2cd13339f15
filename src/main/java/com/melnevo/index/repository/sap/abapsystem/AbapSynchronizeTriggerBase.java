/*
 * Imports an ABAP system into a repository on a schedule, either by queuing a background export on
 * the SAP side or by fetching and importing within the same call. execute opens the global
 * partition, stops early in shadow mode, finds the repository location from the configuration ID
 * and server options, and derives the update mode. A full synchronization that fetches from the
 * SAP system and is marked asynchronous goes to scheduleAsynchronousExport, which records the
 * returned unit id in a global index. Every other case builds an importer around a retriever
 * factory and runs it. Messages logged through getLogger and storage failures rethrown by execute
 * carry the configuration ID taken from the job parameter.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.repository.sap.abapsystem.rfc.AbapScovRestarter;
import com.melnevo.index.repository.sap.abapsystem.rfc.AsynchrounousAbapExportScheduler;
import com.melnevo.index.repository.sap.abapsystem.rfc.SynchronousAbapExportRetriever;

import java.io.File;
import java.util.function.Function;

import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/** This trigger imports an ABAP system to Melnevo. */
public abstract class AbapSynchronizeTriggerBase extends OptionScheduledTriggerBase {

	/**
	 * Created once per trigger instance and returned by getLogger. The updater and importer are
	 * handed getLogger(), so their messages get the configuration ID prefix as well.
	 */
	private final ILogger abapConfigurationLogger = new AbapConfigurationLogger();

	/**
	 * An {@link ILogger} that wraps the {@link OptionScheduledTriggerBase#getLogger()} from the base class and prefixes
	 * every message with the configuration ID of this trigger, so it does not have to be passed down manually.
	 */
	private class AbapConfigurationLogger implements ILogger {

		@Override
		public void debug(Object s) {
			// Goes to the base class logger through the qualified super call, because the outer
			// getLogger is overridden to return this wrapper and calling it here would recurse
			// without end.
			AbapSynchronizeTriggerBase.super.getLogger().debug(prependConfigurationId(s));
		}

		@Override
		public void debug(Object s, Throwable e) {
			AbapSynchronizeTriggerBase.super.getLogger().debug(prependConfigurationId(s), e);
		}

		@Override
		public void info(Object s) {
			AbapSynchronizeTriggerBase.super.getLogger().info(prependConfigurationId(s));
		}

		@Override
		public void info(Object s, Throwable e) {
			AbapSynchronizeTriggerBase.super.getLogger().info(prependConfigurationId(s), e);
		}

		@Override
		public void warn(Object s) {
			AbapSynchronizeTriggerBase.super.getLogger().warn(prependConfigurationId(s));
		}

		@Override
		public void warn(Object s, Throwable e) {
			AbapSynchronizeTriggerBase.super.getLogger().warn(prependConfigurationId(s), e);
		}

		@Override
		public void error(Object s) {
			AbapSynchronizeTriggerBase.super.getLogger().error(prependConfigurationId(s));
		}

		@Override
		public void error(Object s, Throwable e) {
			AbapSynchronizeTriggerBase.super.getLogger().error(prependConfigurationId(s), e);
		}
	}

	/** Returns the mode in which the trigger runs. */
	protected abstract EUpdateMode getTriggerMode();

	@Override
	public ILogger getLogger() {
		return abapConfigurationLogger;
	}

	/**
	 * Only StorageExceptions raised inside the try are rewrapped with the configuration ID.
	 * Failures while opening the option index or building the location propagate unchanged.
	 */
	public void execute() throws StorageException {
		SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);

		// Skip entirely for shadow mode
		if (ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
			return;
		}

		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null);
		File repositoryLocation = AbapRepositoryUtil.buildRepositoryLocation(getConfigurationId(), serverOptionIndex);
		// On a first run no repository identifier exists yet, so the mode is INITIAL whatever
		// getTriggerMode returns.
		EUpdateMode updateMode = getUpdateMode(repositoryLocation);
		AbapSystemDescription abapSystemDescription =
				getTriggeringOption(AbapSystemDescription.class);

		try {
			// All three conditions must hold. For example, fetchFromSapSystem and asynchronous
			// execution both enabled on a first run give INITIAL rather than FULL, so that run
			// still takes the synchronous branch.
			if (abapSystemDescription.fetchFromSapSystem && abapSystemDescription.executeFullSynchronizationAsynchronously
					&& updateMode == EUpdateMode.FULL) {
				scheduleAsynchronousExport(globalStorageSystem, abapSystemDescription, serverOptionIndex);
			} else {
				fetchAndImport(repositoryLocation, updateMode, globalStorageSystem, abapSystemDescription,
						serverOptionIndex);
			}
		} catch (StorageException e) {
			// rethrow with the configuration ID prepended so the failure can be attributed
			throw createIdentifiableException(e.getMessage(), e);
		}

	}

	/**
	 * Falls back to the subclass mode only when a repository identifier is already present at the
	 * location.
	 */
	private EUpdateMode getUpdateMode(File repositoryLocation) {
		if (!AbapRepositoryUtil.repositoryIdentifierExists(repositoryLocation)) {
			return EUpdateMode.INITIAL;
		} else {
			return getTriggerMode();
		}
	}

	/**
	 * The updater is built first because the scheduler needs its export history id. The unit id is
	 * stored against the configuration ID only after queueExportJob returns without a
	 * RepositoryException.
	 */
	private void scheduleAsynchronousExport(SchemaAwareStorageSystem globalStorageSystem, AbapSystemDescription abapSystemDescription, ServerOptionIndex serverOptionIndex) throws StorageException {
		GlobalSapSystemConnectionOption globalSapConnectionOption = getSapConnectionOption(serverOptionIndex);
		AbapRepositoryUpdater repositoryUpdater = getRepositoryUpdater(globalStorageSystem, abapSystemDescription, serverOptionIndex);
		AsynchronousAbapExportIndex asynchronousAbapExportIndex = getAsynchronousAbapExportIndex(globalStorageSystem);

		AsynchrounousAbapExportScheduler exportScheduler = getAsynchronousExportScheduler(abapSystemDescription, globalSapConnectionOption, repositoryUpdater);
		try {
			String functionUnitId = exportScheduler.queueExportJob();

			asynchronousAbapExportIndex.addScheduledAsynchronousAbapExport(functionUnitId, getConfigurationId());

			getLogger().info("Scheduled background execution of ABAP export under unit id " + functionUnitId);
		} catch (RepositoryException e) {
			// The message names the raw job parameter. execute then prefixes the configuration ID,
			// so the final message carries both.
			throw new StorageException("Failed to schedule ABAP exporter for system " + jobDescriptor.getParameter(), e);
		}
	}

	private AsynchrounousAbapExportScheduler getAsynchronousExportScheduler(AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapConnectionOption, AbapRepositoryUpdater repositoryUpdater) {
		return new AsynchrounousAbapExportScheduler(getConfigurationId(), abapSystemDescription, globalSapConnectionOption, repositoryUpdater.getExportHistoryId());
	}

	private static AsynchronousAbapExportIndex getAsynchronousAbapExportIndex(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		return globalStorageSystem.openGlobalIndex(AsynchronousAbapExportIndex.class, null);
	}

	/**
	 * The importer receives a factory rather than a single retriever, so it can create retrievers
	 * for whichever mode it passes. Both the retrievers and the importer share one updater.
	 */
	private void fetchAndImport(File repositoryLocation, EUpdateMode updateMode, SchemaAwareStorageSystem globalStorageSystem, AbapSystemDescription abapSystemDescription, ServerOptionIndex serverOptionIndex) throws StorageException {
		GlobalSapSystemConnectionOption globalSapConnectionOption = getSapConnectionOption(serverOptionIndex);
		AbapRepositoryUpdater repositoryUpdater = getRepositoryUpdater(globalStorageSystem, abapSystemDescription, serverOptionIndex);
		Function<EUpdateMode, SynchronousAbapExportRetriever> abapExportRetrieverFactory = getExportRetrieverFactory(abapSystemDescription, globalSapConnectionOption, repositoryUpdater);

		AbapRepositoryImporter abapRepositoryImporter =
				new AbapRepositoryImporter(repositoryUpdater, jobDescriptor.getParameter(), abapExportRetrieverFactory,
						new AbapScovRestarter(getConfigurationId(), abapSystemDescription, globalSapConnectionOption), getLogger(), abapSystemDescription);

		abapRepositoryImporter.fetchAndImport(updateMode, repositoryLocation);
	}

	/**
	 * Reads the connection settings stored under the key sap.abap.global in the given server
	 * option index.
	 */
	private static GlobalSapSystemConnectionOption getSapConnectionOption(ServerOptionIndex serverOptionIndex) throws StorageException {
		return ServerOptionRegistry.getInstance()
				.getServerOption("sap.abap.global", GlobalSapSystemConnectionOption.class, serverOptionIndex);
	}

	/**
	 * enableArchive and clearTestCoverage come straight from the system description.
	 */
	private AbapRepositoryUpdater getRepositoryUpdater(SchemaAwareStorageSystem globalStorageSystem, AbapSystemDescription abapSystemDescription, ServerOptionIndex serverOptionIndex) throws StorageException {
		return new AbapRepositoryUpdater(getConfigurationId(), abapSystemDescription.enableArchive,
				abapSystemDescription.clearTestCoverage, serverOptionIndex, globalStorageSystem, getLogger());
	}

	private Function<EUpdateMode, SynchronousAbapExportRetriever> getExportRetrieverFactory(AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapConnectionOption, AbapRepositoryUpdater repositoryUpdater) {
		// Each call creates a new retriever for the given mode and reads the export history id
		// from the captured updater at call time.
		return (mode) -> new SynchronousAbapExportRetriever(getConfigurationId(), abapSystemDescription, globalSapConnectionOption, repositoryUpdater.getExportHistoryId(), mode);
	}

	/**
	 * Recomputed on every call. The configuration ID is the second element of the pair extracted
	 * from the job parameter.
	 */
	private String getConfigurationId() {
		return OptionRegistryBase.extractOptionNameAndSelector(jobDescriptor.getParameter()).getSecond();
	}

	/**
	 * Keeps the original exception as the cause, so its stack trace is not lost.
	 */
	private StorageException createIdentifiableException(String exceptionMessage, Throwable cause) {
		return new StorageException(prependConfigurationId(exceptionMessage), cause);
	}

	/**
	 * Plain string concatenation: configuration ID erp and message done give "erp: done", and a
	 * null message gives "erp: null".
	 */
	private String prependConfigurationId(Object s) {
		return getConfigurationId() + ": " + s;
	}

}
