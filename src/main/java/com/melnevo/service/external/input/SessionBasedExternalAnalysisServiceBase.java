package com.melnevo.service.external.input;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;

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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A utility class for {@link ExternalUploadServiceBase services} that support
 * multiple files/uploads/requests during a single overall upload. It offers
 * common functionality for those services, like parsing of common
 * query/parameters.
 */
@SuppressWarnings("restriction")
public abstract class SessionBasedExternalAnalysisServiceBase extends ExternalUploadServiceBase {

	/** Name of the message attribute. */
	public static final String MESSAGE_PARAMETER_NAME = "message";
	/** Name of the partition attribute. */
	public static final String PARTITION_PARAMETER_NAME = "partition";

	/** Parameter description of the message attribute. */
	public static final String MESSAGE_PARAMETER_DESCRIPTION = "A message that describes the external analysis, similar to a commit message.";
	/** Parameter description of the partition attribute. */
	public static final String PARTITION_PARAMETER_DESCRIPTION = "The name of the logical partition to store"
			+ " the results into. All existing data in this partition will be invalidated."
			+ " A partition typically corresponds to one analysis run, i.e. if there are two independent"
			+ " builds/runs, they must use different partitions.";

	/**
	 * Name of the movetolastcommit attribute.
	 */
	public static final String MOVE_TO_LAST_COMMIT_PARAMETER_NAME = "movetolastcommit";

	/** The lock units name to ensure fault tolerant commits. */
	private static final String SESSION_LOCK_NAME = "session-adjustment-lock";

	/**
	 * Used by subclasses to create new sessions in a safe fasion.
	 */
	protected ExternalAnalysisSessionInfo createSession(HttpQuery query,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, ServiceException {
		// When the movetolastcommit parameter is not given, its value comes from the query's
		// boolean parsing.
		return createSession(query, sessionIndex, getShouldMoveToLastCommit(query));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * For external analyses we use the store named "external-analysis-results".
	 */
	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		return openStoreInProject("external-analysis-results", ExternalAnalysisResultIndex.class);
	}

	/**
	 * Used by subclasses to create new sessions in a safe fasion.
	 */
	protected ExternalAnalysisSessionInfo createSession(HttpQuery query,
			ExternalAnalysisImportSessionIndex sessionIndex, boolean moveToLastCommit)
			throws StorageException, ServiceException {
		// All session creation shares one named lock, so the uniqueness check on the commit and
		// the insert of the new session cannot interleave between concurrent requests.
		Lock lock = getServiceInfo().getLockProvider().obtainLock(SESSION_LOCK_NAME);
		lock.lock();

		try {
			String message = getMessage(query);
			// Surrounding whitespace is trimmed before validation, so " a " and "a" name the same
			// partition.
			String partition = getPartition(query).trim();
			ExternalAnalysisPartitionIndex.validatePartitionName(partition);

			CommitDescriptor commit = getUploadCommit(query);
			commit = getCorrectedCommit(commit);
			// Two sessions may not share a commit, so a clash moves this session's timestamp
			// forward until no existing session uses it.
			commit = getUniqueSessionCommit(commit, sessionIndex);

			return sessionIndex.createSessionInfoForCommit(commit, getUser().getUsername(), message, partition,
					moveToLastCommit);
		} finally {
			// Unlocking in finally releases the lock even when validation or parsing throws.
			// Otherwise every later session creation would block.
			lock.unlock();
		}
	}

	/**
	 * Given some inputCommit, returns a CommitDescriptor which is not yet used by
	 * any session, obtained by repeatedly incrementing the timestamp.
	 */
	private static CommitDescriptor getUniqueSessionCommit(CommitDescriptor commit,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException {
		// Each pass adds one increment to the timestamp. If three sessions already sit at
		// timestamps T, T+1 and T+2, a new one asking for T ends up at T+3. The loop stops at the
		// first timestamp that has no session.
		while (sessionIndex.getSessionIdByCommit(commit) != null) {
			commit = commit.cloneWithIncrementedTimestamp();
		}

		return commit;
	}

	/** Returns the parameter for the target partition. */
	protected String getPartition(HttpQuery query) throws BadRequestException {
		// This throws BadRequestException when the partition parameter is absent, so callers never
		// see a missing partition here.
		query.requireParameter(PARTITION_PARAMETER_NAME);
		return query.getStringParameter(PARTITION_PARAMETER_NAME);
	}

	/** Returns the parameter for the user commit message. */
	protected String getMessage(HttpQuery query) throws BadRequestException {
		String message = query.getStringParameter(MESSAGE_PARAMETER_NAME);
		// A null or empty message falls back to the default text, which subclasses may override.
		if (StringUtils.isEmpty(message)) {
			return getDefaultMessage(query);
		}
		return message;
	}

	/** Gets a default commit message to be used if the user provided none */
	protected String getDefaultMessage(HttpQuery query) throws BadRequestException {
		return "External analysis data upload";
	}

	/**
	 * Retrieves whether the analysis results should be stored exactly at the
	 * given commit timestamp (false) or moved to the last commit (true).
	 */
	private static boolean getShouldMoveToLastCommit(HttpQuery query) {
		return query.getBooleanParameter(MOVE_TO_LAST_COMMIT_PARAMETER_NAME);
	}

	/**
	 * Inserts imported data into the DB against a session.
	 */
	protected static void insertImportInfos(ExternalAnalysisImportSessionIndex sessionIndex,
			ExternalAnalysisSessionInfo session, ExternalAnalysisImportInfos importInfos)
			throws StorageException {
		sessionIndex.insertImportInfos(session.getSessionId(), importInfos);
	}

	/**
	 * Commits the given session.
	 */
	protected void commitSession(ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisSessionInfo session)
			throws StorageException {
		// The session is marked committed and stored before any scheduling happens. Even a delayed
		// late upload therefore counts as closed, and later PUT or POST calls on it fail.
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);

		// Integration is held back only when the upload is late and a schedule is also set.
		// Without a schedule, a late upload is still integrated right away.
		if (isLateUpload(session) && isLateUploadScheduleOptionConfigured()) {
			getLogger().warn("Delaying late external upload: " + session);
		} else {
			scheduleIntegrationJob(session);
		}
	}

	/**
	 * Returns whether the given session constitutes a late upload.
	 */
	private boolean isLateUpload(ExternalAnalysisSessionInfo session) throws StorageException {
		long timestamp = session.getCommit().getTimestamp();
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		long latestCommitTimestamp = repositoryLogIndex.getNewestTimestamp();

		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		int ageThresholdMinutes = LateExternalUploadScheduleOption.getAgeThreshold(serverOptionIndex);

		// An upload is late when its commit is older than the newest repository commit minus the
		// threshold. With a 60 minute threshold and a newest commit at 10:00, a commit at 08:59 is
		// late, while one at 09:00 or after is not.
		return timestamp < latestCommitTimestamp - DateUtils.minutesToMilliseconds(ageThresholdMinutes);
	}

	/**
	 * Returns whether the Late External Upload Schedule option is configured (i.e. not the empty string).
	 */
	private boolean isLateUploadScheduleOptionConfigured()
			throws StorageException {
		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		String uploadSchedule = LateExternalUploadScheduleOption.getUploadSchedule(serverOptionIndex);

		// Both a null and an empty schedule count as not configured.
		return !StringUtils.isEmpty(uploadSchedule);
	}

	/**
	 * Schedules a job which integrates the imported data into the object index.
	 */
	private void scheduleIntegrationJob(ExternalAnalysisSessionInfo session) {
		// The job is keyed by the session's commit, which the uniqueness loop keeps distinct per
		// session.
		JobDescriptor integrationJob = new JobDescriptor(getServiceInfo().getProjectName(),
				IntegrateImportedAnalysisResultsTrigger.class, session.getCommit(),
				"External analysis results were uploaded.");
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(), integrationJob);
	}

	/**
	 * Create an option to access the commit.
	 */
	protected static HistoryAccessOption getAccessOptionForDefaultBranch(CommitDescriptor commit) {
		// The read is done at the commit's timestamp on the commit's own branch.
		return HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
	}
}
