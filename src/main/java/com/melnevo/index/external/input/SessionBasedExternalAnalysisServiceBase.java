package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisResultIndex;

import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * Base class for the external analysis upload session services (create, append, commit).
 */
public abstract class SessionBasedExternalAnalysisServiceBase extends SolmeRioServiceBase {

	/** The name of the service parameter used to specify the message. */
	public static final String MESSAGE_PARAMETER_NAME = "message";

	/** The name of the service parameter used to specify the partition. */
	public static final String PARTITION_PARAMETER_NAME = "partition";

	/** The name of the service parameter used to specify whether the timestamp should be adjusted if a session exists for this timestamp. */
	public static final String ADJUST_TIMESTAMP_PARAMETER_NAME = "adjusttimestamp";

	/**
	 * Creates the session and inserts it into the given index.
	 * 
	 * @param query
	 *            the HTTP query
	 * @param sessionIndex
	 *            the session index
	 * @param timestamp
	 *            the timestamp
	 */
	protected ExternalAnalysisSessionInfo createSession(HttpQuery query,
			ExternalAnalysisImportSessionIndex sessionIndex, long timestamp) throws StorageException, ServiceException {
		String message = getMessage(query);
		String partition = getPartition(query);
		if (!ExternalAnalysisResultIndex.isValidPartitionName(partition)) {
			throw new InternalServiceException("Invalid partition name!");
		}

		// Retries random UUIDs until one is unused, so a new session never replaces an existing
		// one.
		String sessionId = UUID.randomUUID().toString();
		while (sessionIndex.getSessionInfo(sessionId) != null) {
			sessionId = UUID.randomUUID().toString();
		}

		// must set reverse map first, so that we are never inconsistent!
		sessionIndex.setSessionIdForTimestamp(timestamp, sessionId);

		// The session is stored with its partition, which was checked above; an invalid name is
		// rejected before anything is written.
		ExternalAnalysisSessionInfo sessionInfo = new ExternalAnalysisSessionInfo(sessionId, timestamp, getUser()
				.getUsername(), message, partition);
		sessionIndex.setSessionInfo(sessionId, sessionInfo);
		return sessionInfo;
	}

	/**
	 * Retrieves the partition from the HTTP query.
	 * @throws BadRequestException
	 *             if the partition is missing
	 */
	protected String getPartition(HttpQuery query) throws BadRequestException {
		query.requireParameter(PARTITION_PARAMETER_NAME);
		return query.getStringParameter(PARTITION_PARAMETER_NAME);
	}

	/**
	 * Retrieves the message from the HTTP query.
	 * @throws BadRequestException
	 *             if the message is missing
	 */
	protected String getMessage(HttpQuery query) throws BadRequestException {
		query.requireParameter(MESSAGE_PARAMETER_NAME);
		return query.getStringParameter(MESSAGE_PARAMETER_NAME);
	}

	/**
	 * Retrieves the timestamp to use for the session. If the query has a "t" parameter, this is used as the timestamp,
	 * otherwise the current time in ms is used. Note, that we must ensure that there is no active session associated
	 * with a timestamp, as we must uniquely identify commit timestamps in order to fetch an import info for a commit.
	 * If the timestamp is to be adjusted, it is increased until no session exists for it; otherwise, if such a
	 * session exists, a {@link InternalServiceException} is thrown.
	 */
	protected long getTimestamp(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws ServiceException, StorageException {
		// The uploaded "t" parameter defaults to the current time in milliseconds.
		long timestamp = query.getLongParameter("t", System.currentTimeMillis());
		if (query.getBooleanParameter(ADJUST_TIMESTAMP_PARAMETER_NAME)) {
			timestamp = adjust(timestamp, sessionIndex);
		} else {
			String session = sessionIndex.getSessionIdByTimestamp(timestamp);
			if (session != null) {
				throw new InternalServiceException("Session for timestamp " + timestamp + " already exists! (" + session
						+ ")");
			}
		}
		return timestamp;
	}

	private static long adjust(long timestamp, ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException {
		// Steps forward one millisecond at a time; for example, if sessions exist at 1000 and
		// 1001, the result is 1002.
		while (sessionIndex.getSessionIdByTimestamp(timestamp) != null) {
			timestamp += 1;
		}
		return timestamp;
	}

	/**
	 * Inserts the import infos.
	 * 
	 * @param sessionIndex
	 *            the session index
	 * @param session
	 *            the session info
	 * @param importInfos
	 *            the import infos
	 */
	protected void insertImportInfos(ExternalAnalysisImportSessionIndex sessionIndex,
			ExternalAnalysisSessionInfo session, ExternalAnalysisImportInfos importInfos) throws StorageException {
		sessionIndex.insertImportInfos(session.getSessionId(), importInfos);
	}

	/**
	 * Commits the session info and schedules an integration trigger.
	 * 
	 * @param sessionIndex
	 *            the session index
	 * @param session
	 *            the session info
	 */
	protected void commitSession(ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisSessionInfo session)
			throws StorageException {
		// The committed state is saved before the job is scheduled, because the trigger rejects
		// sessions that are still open.
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);

		// The job's commit uses the session timestamp, which the trigger uses to look up the
		// session ID.
		JobDescriptor integrationJob = new JobDescriptor(getServiceInfo().getProjectName(),
				IntegrateImportedAnalysisResultsTrigger.class, new CommitDescriptor(session.getTimestamp()));

		WorkerIndex workerIndex = openIndexGlobal("worker", WorkerIndex.class, null);
		workerIndex.scheduleExternalJob(integrationJob);
	}
}
