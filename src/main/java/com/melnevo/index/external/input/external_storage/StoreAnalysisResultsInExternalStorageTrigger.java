/*
 * Uploads one project's pending external-analysis import sessions to the external storage each
 * session names, then schedules a change retriever for every storage that got new data. schedule
 * queues a job carrying the project id and skips this if a job of this trigger is already in the
 * project's queue. execute opens the session, status, configuration and credential indexes and
 * passes them to processSessions. For each session, the parameters are checked, an archive of its
 * raw reports is uploaded, the outcome is written to the status index and the session is deleted;
 * for S3 backends the uploaded path is also recorded for incremental scanning. A failed upload
 * asks for a reschedule after a configured delay, while other per-session errors are collected and
 * thrown together once every session has been tried.
 */
package com.melnevo.index.external.input.external_storage;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import org.solmerio.engine.index.core.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.SessionBasedExternalAnalysisResultsTriggerBase;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.lang.ObjectUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Trigger that is started after client uploads and which uploads the external
 * data into external S3 storage.
 */
public class StoreAnalysisResultsInExternalStorageTrigger extends
		SessionBasedExternalAnalysisResultsTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The retry count is the index into this list: retry 0 reschedules after 1 minute, retry 1
	 * after 8 and retry 2 after 32. Once the count reaches the list size (3), uploadSession
	 * rethrows instead. The field is static and non-final so tests can swap it.
	 */
	private static UnmodifiableList<Duration> retryDelays = CollectionUtils.asUnmodifiable(
			List.of(Duration.ofMinutes(1), Duration.ofMinutes(8), Duration.ofMinutes(32)));

	/**
	 * Overrides the retry delays in between attempts to upload external analysis results to the external storage.
	 */
	@TestOnly
	public static AutoCloseable setRetryDelaysForTesting(List<Duration> delays) {
		// The previous list is kept so that closing the returned AutoCloseable, for example in
		// try-with-resources, restores it. The caller's list is copied, so later changes to it
		// have no effect.
		UnmodifiableList<Duration> oldRetryDelays = retryDelays;
		retryDelays = CollectionUtils.asUnmodifiable(new ArrayList<>(delays));
		return () -> retryDelays = oldRetryDelays;
	}

	/**
	 * The parameters for this trigger. Contains just the project ID
	 */
	private record JobParameter(InternalProjectId projectId) {
	}

	/**
	 * Synchronized on the class, so concurrent calls in this JVM do the queue check and the
	 * scheduling one after another rather than interleaved.
	 */
	public static synchronized void schedule(InternalProjectId projectId, IndexLayer indexLayer, String schedulingReason)
			throws StorageException {
		// Deduplication is per project: any queued job of this trigger class suppresses a new one,
		// whatever its reason or parameters.
		if (isAlreadyScheduled(projectId, indexLayer)) {
			// if already scheduled, there is no need to schedule again
			LOGGER.debug("Skipped scheduling {} since it was already scheduled.",
					StoreAnalysisResultsInExternalStorageTrigger.class.getSimpleName());
			return;
		}

		// JobParameter carries the project id so that execute can reopen that project's storage.
		JobDescriptor integrationJob = new JobDescriptor(projectId,
				StoreAnalysisResultsInExternalStorageTrigger.class,
				(String) null, new JobParameter(projectId), schedulingReason);
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, integrationJob);
	}

	private static boolean isAlreadyScheduled(InternalProjectId internalProjectId, IndexLayer indexLayer)
			throws StorageException {
		ProjectAnalysisProgressIndex projectProgressIndex = indexLayer.openNonHistorizedProjectIndex(
				ProjectAnalysisProgressIndex.class, indexLayer.resolveProject(internalProjectId));

		// Only the project's job queue set is checked; a match compares this class's fully
		// qualified name with each job's trigger name.
		DurableSet<ScheduledJob> scheduledJobs = projectProgressIndex.createJobQueueSet();
		return scheduledJobs.stream()
				.anyMatch(
						job -> StoreAnalysisResultsInExternalStorageTrigger.class.getName().equals(job.getTriggerName()));
	}

	@Override
	public void execute() throws Exception {
		// This is the JobParameter record built in schedule.
		JobParameter parameter = this.jobDescriptor.getParameterObject(JobParameter.class);
		GlobalStorageSystem globalStorage = indexLayer.openGlobalStorageSystem();
		ProjectStorageSystem projectStorage = indexLayer.openProjectStorageSystem(parameter.projectId);
		ExternalAnalysisImportSessionIndex sessionIndex = projectStorage.openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);
		ExternalAnalysisStatusIndex statusIndex = projectStorage.openProjectIndex(ExternalAnalysisStatusIndex.class,
				null);
		ProjectConfiguration projectConfiguration = getProjectConfiguration(projectStorage);
		// The global ExternalCredentialsIndex serves as the provider; credentials are looked up
		// later per storage backend by its credentials name.
		IExternalCredentialsProvider externalCredentialsProvider = getCredentialsProvider(globalStorage);

		processSessions(sessionIndex, statusIndex, projectConfiguration, externalCredentialsProvider);
	}

	/**
	 * Processes all external analysis sessions of a project.
	 */
	private void processSessions(ExternalAnalysisImportSessionIndex sessionIndex,
								 ExternalAnalysisStatusIndex statusIndex,
								 ProjectConfiguration projectConfiguration,
								 IExternalCredentialsProvider externalCredentialsProvider)
			throws RescheduleRequestedException, RepositoryException, StorageException {
		// A set, so a storage that several sessions uploaded to gets one retriever, as far as its
		// equals treats them as the same.
		Set<ExternalStorageBackend> externalStoragesWithChanges = new HashSet<>();
		// Keeps the failing session ids and their exceptions in matching order, for the aggregated
		// message and its suppressed exceptions.
		PairList<String, Exception> errorsBySessionId = new PairList<>();
		for (ExternalAnalysisSessionInfo session : sessionIndex.getAllSessionInfos().getSecondList()) {
			SessionProcessingResult result = tryProcessSession(
					session,
					sessionIndex,
					statusIndex,
					projectConfiguration,
					externalCredentialsProvider);
			// Each result reaches at most one consumer: failures go to the error list, uploads
			// with changes go to the storage set, and successes without changes go to neither.
			result.consumeChangedExternalStorageOrError(
					externalStoragesWithChanges::add,
					error -> errorsBySessionId.add(session.getSessionId(), error));
		}

		// Change retrievers are scheduled before errors are thrown, so storages whose sessions
		// succeeded get their retriever even if another session failed.
		scheduleChangeRetrievers(externalStoragesWithChanges, projectConfiguration);

		// Errors are thrown only after every session has been tried, so one failing session does
		// not keep the others from being uploaded.
		throwAggregatedErrorsIfNotEmpty(errorsBySessionId);
	}

	private SessionProcessingResult tryProcessSession(
			ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionIndex sessionIndex,
			ExternalAnalysisStatusIndex statusIndex,
			ProjectConfiguration projectConfiguration,
			IExternalCredentialsProvider externalCredentialsProvider)
			throws RescheduleRequestedException {
		try {
			ExternalStorageBackend externalStorage = session.getTargetStorage();
			// A session with no target storage is neither uploaded nor deleted; it stays in the
			// session index.
			if (externalStorage == null) {
				return SessionProcessingResult.ofSuccessWithoutChanges();
			}

			boolean shouldRetrieveChanges = processSession(
					session,
					sessionIndex,
					projectConfiguration,
					externalCredentialsProvider,
					statusIndex,
					externalStorage);
			// processSession returns false only for an S3 backend whose incremental-scan store has
			// no schema entry.
			if (!shouldRetrieveChanges) {
				LOGGER.warn("Upload from session '{}' will only be available after next reanalysis.",
						session.getSessionId());
				return SessionProcessingResult.ofSuccessWithoutChanges();
			}

			return SessionProcessingResult.ofSuccessWithChanges(externalStorage);
		} catch (RescheduleRequestedException rescheduleRequest) {
			// A reschedule request is passed on, not collected. It leaves processSessions before
			// scheduleChangeRetrievers, so the remaining sessions and this run's retriever
			// scheduling are skipped until the job runs again.
			throw rescheduleRequest;
		} catch (Exception e) {
			// Any other failure, including one processSession has already recorded as a failed
			// status, is collected so the loop can go on.
			return SessionProcessingResult.ofFailure(e);
		}
	}

	private void scheduleChangeRetrievers(
			Set<ExternalStorageBackend> externalStoragesWithChanges,
			ProjectConfiguration projectConfiguration
	) throws StorageException {
		for (ExternalStorageBackend externalStorage : externalStoragesWithChanges) {
			scheduleChangeRetriever(projectConfiguration, externalStorage);
		}
	}

	private static void throwAggregatedErrorsIfNotEmpty(PairList<String, Exception> errorsBySessionId) throws RepositoryException {
		// With no errors the run ends normally.
		if (errorsBySessionId.isEmpty()) {
			return;
		}

		// The message lists the failing session ids joined by commas, for example "Failed to
		// upload session(s) [a, b]."; each original exception is attached as suppressed.
		RepositoryException aggregatedException =
				new RepositoryException("Failed to upload session(s) [%s]."
						.formatted(String.join(", ", errorsBySessionId.getFirstList())));
		errorsBySessionId.getSecondList().forEach(aggregatedException::addSuppressed);
		throw aggregatedException;
	}

	/**
	 * Uploads the session and returns whether the change retriever should be scheduled for the uploaded data.
	 */
	private boolean processSession(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
								   ProjectConfiguration projectConfiguration,
								   IExternalCredentialsProvider externalCredentialsProvider,
								   ExternalAnalysisStatusIndex statusIndex,
								   ExternalStorageBackend externalStorage)
			throws StorageException, RescheduleRequestedException, RepositoryException, ProjectConfigurationException, IOException {
		// The supplier delays reading the commit until the message is actually logged.
		LOGGER.info("Using write commit: {}", session::getCommit);
		try {
			// Checked before any client is built, so a misconfigured session fails without
			// touching the storage.
			validateSessionParameters(session, externalStorage);
			String newUploadedPath = uploadSession(
					session,
					sessionIndex,
					projectConfiguration,
					externalStorage,
					getCredentials(externalCredentialsProvider, externalStorage));
			// The success status is written before the session is deleted. If deleteSession or the
			// incremental-scan step then throws, the catch block overwrites it with a failure
			// status.
			storeProcessingStatus(true, session, session.getCommit(), statusIndex,
					EnumSet.noneOf(EExternalAnalysisResultType.class));
			// The session is deleted only after a successful upload, so a failed session is still
			// there for the next run.
			sessionIndex.deleteSession(session.getSessionId());

			return storeChangeForIncrementalScan(projectConfiguration, externalStorage, newUploadedPath);
		} catch (Throwable t) {
			// Any Throwable, including a reschedule request, records a failure status and a status
			// message before being rethrown unchanged.
			addStatusMessage("Error: " + t.getMessage());
			storeProcessingStatus(false, session, session.getCommit(), statusIndex,
					EnumSet.noneOf(EExternalAnalysisResultType.class));
			throw t;
		}
	}

	private boolean storeChangeForIncrementalScan(ProjectConfiguration projectConfiguration,
												  ExternalStorageBackend externalStorage,
												  String newUploadedPath)
			throws StorageException {
		// Non-S3 backends always want a change retriever; S3 wants one only if the uploaded path
		// could be added to the incremental-scan index.
		return externalStorage.backendProtocol() != EExternalStorageBackendProtocol.S3 ||
				storeChangedPathInIncrementalScanIndex(projectConfiguration, newUploadedPath);
	}

	private static ExternalCredentialsIndex getCredentialsProvider(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		return globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class);
	}

	/**
	 * Returns the project configuration.
	 */
	private static ProjectConfiguration getProjectConfiguration(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// The configuration is read from the project's meta index.
		return metaIndex.getValue(ProjectConfiguration.class);
	}

	private static @NonNull ExternalCredentials getCredentials(IExternalCredentialsProvider credentialsProvider, ExternalStorageBackend externalStorageBackend) throws StorageException, ProjectConfigurationException {
		// If no credentials exist under the backend's credentials name, this fails with a
		// ProjectConfigurationException that names them, and the failure is recorded for that
		// session.
		return ObjectUtils.requireNonNullElseThrow(
				credentialsProvider.getExternalCredentials(externalStorageBackend.credentialsName()),
				() -> new ProjectConfigurationException(
						"No credentials with name '" + externalStorageBackend.credentialsName() + "' found."));
	}

	/**
	 * Uploads a session to the external storage.
	 *
	 * @return the target path of the uploaded archive
	 */
	private String uploadSession(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
								 ProjectConfiguration projectConfiguration, ExternalStorageBackend externalStorageBackend,
								 ExternalCredentials credentials) throws StorageException, RepositoryException,
			ProjectConfigurationException, IOException, RescheduleRequestedException {
		// The client is chosen by the backend's protocol and uses the session's credentials.
		SimpleArtifactStoreClientBase<?> client =
				ArtifactStoreUtils.getClientForProtocol(externalStorageBackend, credentials, indexLayer);

		try {
			// The archive holds only the session's raw reports, as filtered by getRawReports.
			OutgoingExternalAnalysisArchive archive = new OutgoingExternalAnalysisArchive(
					session,
					projectConfiguration,
					externalStorageBackend,
					getRawReports(sessionIndex, session));
			// The archive goes into the backend's repository or bucket; the path under it is taken
			// from the archive's target path.
			client.putArchive(externalStorageBackend.repositoryOrBucketName(), archive);
			LOGGER.info("Stored archive for session {} successfully at '{}'.", session::getSessionId,
					archive::getTargetPath);
			return archive.getTargetPath();
		} catch (RepositoryException e) {
			// The retry count from the base class selects the delay. Count 1 waits 8 minutes;
			// count 3 is at the end of the default list, so the error is logged and rethrown, and
			// processSession records the failure.
			int retryCount = getRetryCount();
			if (retryCount >= retryDelays.size()) {
				LOGGER.atError().withThrowable(e).log("Storing archive for session {} failed.", session.getSessionId());
				throw e;
			}
			Duration delay = retryDelays.get(retryCount);
			LOGGER.atWarn().withThrowable(e).log("Storing archive for session {} failed; Retrying in {} seconds.", session.getSessionId(), delay.toSeconds());
			// The job asks to run again no earlier than now plus the delay, with the upload error
			// as the cause.
			throw new RescheduleRequestedException(e, Instant.now().plus(delay));
		}
	}

	private static void validateSessionParameters(ExternalAnalysisSessionInfo session, ExternalStorageBackend externalStorageBackend) throws ProjectConfigurationException {
		// Timestamp-based backends need a commit and revision-based backends need a revision; each
		// check applies only to its own kind of backend.
		if (!externalStorageBackend.useRevisionBasedBackend() && session.getCommit() == null) {
			throw new ProjectConfigurationException("No commit was provided for the timestamp-based upload.");
		}

		if(externalStorageBackend.useRevisionBasedBackend() && session.getRevision() == null) {
			throw new ProjectConfigurationException("No revision was provided for the revision-based upload.");
		}
	}

	private void scheduleChangeRetriever(ProjectConfiguration projectConfiguration,
										 ExternalStorageBackend externalStorageBackend)
			throws StorageException {
		// The retriever trigger is named by the backend protocol. It runs for the project's
		// internal id, which must be non-null.
		ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(indexLayer,
				indexLayer.resolveToInternalProjectId((IProjectId) ObjectUtils.requireNonNull(projectConfiguration.getInternalId(),
						"internal project ID")),
				externalStorageBackend.backendProtocol().getChangeRetrieverTriggerName());

	}

	private static Collection<ExternalAnalysisImportInfoReport> getRawReports(
			ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisSessionInfo session)
			throws StorageException {
		// Flattens the import infos of every entry the session has and keeps only infos whose
		// uniform path counts as a raw report path.
		return sessionIndex.getImportInfos(session).values().stream().flatMap(importInfos -> {
			return importInfos.getInfos().stream().filter(StoreAnalysisResultsInExternalStorageTrigger::isRawReportPath);
		}).map(report -> (ExternalAnalysisImportInfoReport) report).toList();
	}

	private static boolean isRawReportPath(ExternalAnalysisImportInfo<?> info) {
		String uniformPath = info.getUniformPath();
		// Pre-parsed reports are logged and dropped; they do not make the upload fail.
		if (ExternalAnalysisImportInfoReport.isRawReportPath(uniformPath)) {
			return true;
		}

		LOGGER.error(
				"External uploads contained a pre-parsed report for the uniform path '{}'. This trigger can only handle raw reports, hence this upload will be ignored. This probably happened because a service implementation pre-parsed the report. Please report this to the Melnevo support if possible.",
				uniformPath);
		return false;
	}

	/**
	 * Blocks all other schedules writing to the external analysis results store, across commits.
	 */
	@Override
	public Set<String> getCrossCommitBlockingWriteStores() {
		// Stops other schedules that write the external-analysis-results store from running
		// alongside this one, across commits.
		return CollectionUtils.asHashSet("external-analysis-results");
	}

	@Override
	public Set<String> getWriteStores() {
		// Adds the results, session and meta stores that this trigger writes to those declared by
		// the base class.
		return CollectionUtils.unionSet(super.getWriteStores(),
				Set.of(
						"external-analysis-results",
						"external-analysis-session",
						"_meta"));
	}

	private boolean storeChangedPathInIncrementalScanIndex(ProjectConfiguration projectConfiguration,
														   String newPathToScan)
			throws StorageException {
		try {
			// The new key is added while the index's incremental-scan lock is held.
			S3ArchiveIndex
					.open(indexLayer.openProjectStorageSystem(projectConfiguration.getInternalId()),
							"external-analysis-data")
					.runWithIncrementalScanLock(lockedIndex -> lockedIndex
							.addKeysForIncrementalScan(Collections.singleton(newPathToScan)));
			return true;
		} catch (StorageException e) {
			// A storage error whose message contains "No schema entry for store" is taken to mean
			// the project has no external-analysis-data store, so no retriever is requested; any
			// other storage error propagates.
			if (e.getMessage().contains("No schema entry for store")) {
				return false;
			}
			throw e;
		}
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		// Runs as maintenance concurrency.
		return ETriggerConcurrency.MAINTENANCE;
	}

	/**
	 * A non-null exception marks a failure. Otherwise a non-null changedExternalStorage means a
	 * retriever is needed, and both null means a success without changes.
	 */
	private record SessionProcessingResult(@Nullable Exception exception, @Nullable ExternalStorageBackend changedExternalStorage) {
		public static SessionProcessingResult ofSuccessWithChanges(@NonNull ExternalStorageBackend changedExternalStorage) {
			return new SessionProcessingResult(null, changedExternalStorage);
		}

		public static SessionProcessingResult ofSuccessWithoutChanges() {
			return new SessionProcessingResult(null, null);
		}

		public static SessionProcessingResult ofFailure(@NonNull Exception exception) {
			return new SessionProcessingResult(exception, null);
		}

		public void consumeChangedExternalStorageOrError(
				Consumer<@NonNull ExternalStorageBackend> changedExternalStorageConsumer,
				Consumer<@NonNull Exception> errorConsumer
		) {
			// The error is checked first, and the return keeps a failed result from also reporting
			// a storage.
			if (exception != null) {
				errorConsumer.accept(exception);
				return;
			}

			if (changedExternalStorage != null) {
				changedExternalStorageConsumer.accept(changedExternalStorage);
			}
		}
	}
}
