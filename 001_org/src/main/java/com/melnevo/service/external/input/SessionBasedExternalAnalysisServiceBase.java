package com.melnevo.service.external.input;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Basic functionality for services that use the external analysis import session mechanism. */
public abstract class SessionBasedExternalAnalysisServiceBase extends ExternalUploadServiceBase {

	/** Name of the message parameter */
	public static final String MESSAGE_PARAMETER_NAME = "message";

	/** Name of the partition parameter */
	public static final String PARTITION_PARAMETER_NAME = "partition";

	/** Description of the message parameter */
	public static final String MESSAGE_PARAMETER_DESCRIPTION = "A message that describes the external analysis, "
			+ "similar to a commit message.";

	/** Description of the partition parameter */
	public static final String PARTITION_PARAMETER_DESCRIPTION = "The name of the logical partition to"
			+ " store the results into. All existing data in this partition will be invalidated."
			+ " A partition typically corresponds to one analysis run,"
			+ " i.e. if there are two independent builds/runs, they must use different partitions.";

	/** Internal parameter to move added data to the last commit. */
	public static final String MOVE_TO_LAST_COMMIT_PARAMETER_NAME = "movetolastcommit";

	/** Name of the lock that is shared by the session adjustment services */
	private static final String SESSION_LOCK_NAME = "session-adjustment-lock";

	/** Messages that describe what the service is doing currently */
	protected final List<String> processingMessages = new ArrayList<>();

	/** The commit that was used to open the current session */
	protected CommitDescriptor sessionCommit;

	/**
	 * Wraps {@link #processWithStatusLogging(HttpQuery)} to properly generate status info in the
	 * {@link ExternalAnalysisStatusIndex}.
	 */
	@Override
	protected final HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException {
		// The status index is opened before processing, so a status can still be written if
		// processing throws.
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);

		processingMessages.add("Initiated upload step using service " + getClass().getSimpleName() + " by user "
				+ getUser().getUsername() + " at " + new Date());
		processingMessages.add("HTTP Method: " + query.getMethod());
		for (Map.Entry<String, String[]> entry : query.getParameters().entrySet()) {
			processingMessages.add("Parameter " + entry.getKey() + ": " + StringUtils.concat(entry.getValue(), ", "));
		}

		// Every outcome, including unchecked exceptions and errors, is recorded as an upload step
		// before the result is returned or the throwable is rethrown.
		try {
			HttpResult result = processWithStatusLogging(query);

			processingMessages.add("Service returned with status " + result.getStatusCode());
			// A completed call can still be recorded as failed when its HTTP status is not a
			// success code.
			storeStatus(statusIndex, HttpRequestUtils.isSuccess(result.getStatusCode()), query);
			return result;
		} catch (Throwable t) {
			processingMessages.add("Fatal: " + t.getMessage());
			storeStatus(statusIndex, false, query);
			throw t;
		}
	}

	private void storeStatus(ExternalAnalysisStatusIndex statusIndex, boolean success, HttpQuery query)
			throws StorageException, BadRequestException {
		// sessionCommit is set only by createSession. Failures before that point, such as a bad
		// payload or method, have no commit to attach a status to and are only logged.
		if (sessionCommit == null) {
			// if no session commit was set, then no session was created at the
			// time of the error
			// -> the current error is not linked to a session
			getLogger().error("Failed to store status as no session was created before the first error!");
			return;
		}

		ExternalAnalysisStatusInfo status = statusIndex.getStatus(sessionCommit);
		// The first step for a session commit creates the status entry and records the partition.
		// Later steps append to the existing entry.
		if (status == null) {
			status = new ExternalAnalysisStatusInfo(sessionCommit, true);
			status.addPartition(getPartition(query));
		}

		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.UPLOADED, success);
		step.addMessages(processingMessages);

		status.addProcessingStep(step);

		statusIndex.updateStatus(status);
	}

	/** Processes the query while logging the processing status. */
	protected abstract HttpResult processWithStatusLogging(HttpQuery query) throws ServiceException, StorageException;

	/** Creates a session (coordinated via a lock to avoid clashes) */
	protected ExternalAnalysisSessionInfo createSession(HttpQuery query,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, ServiceException {

		// One lock name is shared by all session services, so choosing a unique commit and
		// creating the session happen atomically. Without it, two concurrent uploads could pick
		// the same commit.
		Lock lock = getServiceInfo().getLockProvider().obtainLock(SESSION_LOCK_NAME);
		lock.lock();
		try {
			String message = getMessage(query);
			// The partition is trimmed before validation, so surrounding whitespace never becomes
			// part of a stored partition name.
			String partition = getPartition(query).trim();
			ExternalAnalysisPartitionIndex.validatePartitionName(partition);
			CommitDescriptor commit = getUploadCommit(query);
			commit = getCorrectedCommit(commit);

			// Must run after correction, so uniqueness is checked against the commit that is
			// actually stored.
			commit = getUniqueSessionCommit(commit, sessionIndex);
			ExternalAnalysisSessionInfo session = sessionIndex.createSessionInfoForCommit(commit,
					getUser().getUsername(), message, partition, getShouldMoveToLastCommit(query));

			// Recorded only after the session exists; storeStatus relies on this to decide whether
			// a status can be linked.
			sessionCommit = commit;

			processingMessages.add("Created session with id " + session.getSessionId());
			return session;
		} finally {
			lock.unlock();
		}
	}

	/** Opens the raw store for the external analysis results. */
	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		return openStoreInProject("external-analysis-results", ExternalAnalysisResultIndex.class);
	}

	/**
	 * Returns a new commit based on the given commit that is unique for the given session index, i.e. guaranteed to not
	 * clash with an existing session.
	 */
	private static CommitDescriptor getUniqueSessionCommit(CommitDescriptor commit,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException {
		// Bumps the timestamp until no session uses the commit. For example, if sessions exist at
		// t and t+1, the new session gets t+2. This terminates only while the caller holds the
		// session lock, so no concurrent insert can race it.
		while (sessionIndex.getSessionIdByCommit(commit) != null) {
			commit = commit.cloneWithIncrementedTimestamp();
		}
		return commit;
	}

	/** Returns the partition, which all external analysis uploads must specify */
	protected String getPartition(HttpQuery query) throws BadRequestException {
		// Partition is mandatory; a missing parameter is rejected before any session is created.
		query.requireParameter(PARTITION_PARAMETER_NAME);
		return query.getStringParameter(PARTITION_PARAMETER_NAME);
	}

	/** Returns the message of the upload, or the default message if none is given */
	protected String getMessage(HttpQuery query) throws BadRequestException {
		String message = query.getStringParameter(MESSAGE_PARAMETER_NAME);
		// Both an absent and an empty message fall back to the default message.
		if (StringUtils.isEmpty(message)) {
			return getDefaultMessage(query);
		}
		return message;
	}

	/**
	 * Returns the default message to use during the session.
	 */
	protected String getDefaultMessage(HttpQuery query) throws BadRequestException {
		return "External analysis data upload";
	}

	/**
	 * Determines whether we should actually upload the data into the current commit, which is usually the case for the
	 * final upload in a group of uploads.
	 */
	private static boolean getShouldMoveToLastCommit(HttpQuery query) {
		// Absent parameter is read as false.
		return query.getBooleanParameter(MOVE_TO_LAST_COMMIT_PARAMETER_NAME);
	}

	/** Takes the import infos and inserts them into the given session. */
	protected static void insertImportInfos(ExternalAnalysisImportSessionIndex sessionIndex,
			ExternalAnalysisSessionInfo session, ExternalAnalysisImportInfos importInfos) throws StorageException {
		sessionIndex.insertImportInfos(session, importInfos);
	}

	/**
	 * Commits the session and schedules the integration job, or delays the integration if it is a late upload and the
	 * delay is configured.
	 */
	protected void commitSession(ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisSessionInfo session)
			throws StorageException {
		processingMessages.add("Committed session with session id " + session.getSessionId());

		// The session is marked committed and persisted before scheduling, so the integration job
		// sees a committed session.
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);

		// A delayed late upload stays committed but unscheduled; nothing in this method schedules
		// it afterwards.
		if (isLateUpload(session) && isLateUploadScheduleOptionConfigured()) {
			getLogger().warn("Delaying late external upload: " + session);
		} else if (sessionIndex.markSessionAsScheduled(session)) {
			scheduleIntegrationJob(session);
		}
	}

	private boolean isLateUpload(ExternalAnalysisSessionInfo session) throws StorageException {
		long timestamp = session.getCommit().getTimestamp();

		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		long latestCommitTimestamp = repositoryLogIndex.getNewestTimestamp();

		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		int ageThresholdMinutes = LateExternalUploadScheduleOption.getAgeThreshold(serverOptionIndex);

		// An upload is late when its commit is older than the newest repository commit minus the
		// threshold. For example, with a 60-minute threshold and newest commit at 12:00, a commit
		// at 10:59 is late and one at 11:00 is not.
		return timestamp < latestCommitTimestamp - DateUtils.minutesToMilliseconds(ageThresholdMinutes);
	}

	private boolean isLateUploadScheduleOptionConfigured() throws StorageException {
		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		String uploadSchedule = LateExternalUploadScheduleOption.getUploadSchedule(serverOptionIndex);
		// An empty or absent schedule disables delaying, so late uploads are then integrated
		// immediately.
		return !StringUtils.isEmpty(uploadSchedule);
	}

	private void scheduleIntegrationJob(ExternalAnalysisSessionInfo session) {
		JobDescriptor integrationJob = new JobDescriptor(getServiceInfo().getProjectName(),
				IntegrateImportedAnalysisResultsTrigger.class, session.getCommit(),
				"External analysis results were uploaded.");

		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(), integrationJob);
	}

	/**
	 * The access option to use when we access common data (at the same commit as the session commit) when processing
	 * uploaded data.
	 */
	protected static HistoryAccessOption getAccessOptionForDefaultBranch(CommitDescriptor commit) {
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}
}
