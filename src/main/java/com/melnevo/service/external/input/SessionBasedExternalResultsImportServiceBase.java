/*
 * Runs an external-results upload as a session keyed by a session ID that travels as the last URL
 * segment. GET creates the session through the base class's createSession and returns its ID. PUT
 * adds import infos built by the subclass's getImportInfos to an open session. POST commits the
 * session, and DELETE removes it together with the data stored at its commit. The expected order
 * is GET, then one or more PUTs, then POST or DELETE; a PUT with the skip-session parameter does
 * create, insert and commit in one request.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(
				method = EHttpMethod.GET,
				returnValue = "The session ID as PLAIN/TEXT string.",
				description = "This method is used to obtain a new session ID."),
		@ASolmeRioServiceMethodDoc(
				method = EHttpMethod.PUT,
				returnValue = "The string 'success' if addition worked.",
				description = "Adds results for one or more file to the session." +
						" The body must be of type ExternalAnalysisImportInfos." +
						" The session ID is passed as last part of the URL. " +
						"For performance reasons, it is recommended to batch calls to this service, i.e." +
						" not commit " +
						"all files using single calls."),
		@ASolmeRioServiceMethodDoc(
				method = EHttpMethod.POST,
				returnValue = "The string 'success' if closing the session worked.",
				description = "Commits and closes the given session. The session ID is passed as last part of the URL." +
						" The content of the request body is ignored."),
		@ASolmeRioServiceMethodDoc(
				method = EHttpMethod.DELETE,
				returnValue = "The string 'success' if deletion worked.",
				description = "This method is used to delete a session in case of abortion. " +
						"The session ID is passed as last part of the URL. "),
})
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(
				methods = EHttpMethod.GET,
				name = "t",
				required = true,
				description = "The commit for which the session should be created." +
						" This commit should be the commit from the repository for which the code was obtained." +
						" If no commit is provided, the current time will be used."),
		@ASolmeRioServiceParameterDoc(
				methods = EHttpMethod.GET,
				name = SessionBasedExternalAnalysisServiceBase.MESSAGE_PARAMETER_NAME,
				required = false,
				description = SessionBasedExternalAnalysisServiceBase.MESSAGE_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(
				methods = EHttpMethod.GET,
				name = SessionBasedExternalAnalysisServiceBase.PARTITION_PARAMETER_NAME,
				required = true,
				description = SessionBasedExternalAnalysisServiceBase.PARTITION_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(
				methods = EHttpMethod.PUT,
				name = SessionBasedExternalResultsImportServiceBase.SKIP_SESSION_PARAMETER,
				required = false,
				description = "If the parameter is given, no session needs to be attached and a new one "
						+ "is created and closed on the fly after the service call. NOTE: This means "
						+ "all parameters usually used for GET request need to be specified for the request.") })
@SuppressWarnings("restriction")
public abstract class SessionBasedExternalResultsImportServiceBase extends SessionBasedExternalAnalysisServiceBase {

	/** Skip session parameter name */
	public static final String SKIP_SESSION_PARAMETER = "skip-session";

	/** Obtains import infos from the HTTP query. */
	protected abstract ExternalAnalysisImportInfos getImportInfos(HttpQuery query)
			throws ServiceException, StorageException;

	@Override
	protected HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before the session index is opened, so a request that fails it
		// reads or writes no session data.
		getPermissions().checkExternalUpload();

		// The index is opened without a history access option and serves as the single session
		// store for all four request kinds.
		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);

		// Only GET works without a session ID; POST and DELETE read it from the URL target, and
		// PUT reads it unless skip-session is present.
		switch (query.getMethod()) {
		case GET:
			return obtainSessionId(query, sessionIndex);
		case PUT:
			return insertAnalysisResults(query, sessionIndex);
		case POST:
			return commitAnalysisResults(getSessionId(query), sessionIndex, query);
		case DELETE:
			return deleteAnalysisResults(getSessionId(query), sessionIndex);
		default:
			throw new InternalServiceException("Unknown/unsupported HTTP method: " + query.getMethod());
		}
	}

	/** Obtain and returns a new session ID from the DB. */
	private HttpResult obtainSessionId(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException {
		// createSession takes the base class's session lock, validates the partition and picks a
		// commit no other session uses; only the resulting ID is sent back, as plain text.
		ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);
		return new HttpResult(EMimeType.PLAIN, session.getSessionId());
	}

	/** Insert new analysis results into the DB. */
	private HttpResult insertAnalysisResults(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws ServiceException, StorageException {
		// Only the parameter's presence counts: any value, even an empty one, selects the one-step
		// import.
		boolean skipSession = query.getStringParameter(SKIP_SESSION_PARAMETER) != null;
		if (skipSession) {
			importWithoutSession(query, sessionIndex);
		} else {
			// The session is looked up and checked for being open before getImportInfos reads the
			// body, so a closed or unknown session fails without parsing anything.
			ExternalAnalysisSessionInfo session = getOpenSession(getSessionId(query), sessionIndex);

			insertImportInfos(sessionIndex, session, getImportInfos(query));
		}

		return createSuccessResult();
	}

	/**
	 * Creates a session, inserts the import infos and commits the session in one
	 * step. If anything fails, the created session is deleted again.
	 */
	private void importWithoutSession(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException {
		// sessionId stays null until createSession returns, so a failure while creating the
		// session leaves nothing to delete in the catch block.
		String sessionId = null;
		try {
			ExternalAnalysisSessionInfo sessionInfo = createSession(query, sessionIndex);
			sessionId = sessionInfo.getSessionId();

			ExternalAnalysisSessionInfo session = getOpenSession(sessionId, sessionIndex);
			insertImportInfos(sessionIndex, session, getImportInfos(query));
			// This reuses the POST path: the session is fetched and checked for being open again
			// before it is committed. The HttpResult it returns is discarded, and
			// insertAnalysisResults builds its own success result.
			commitAnalysisResults(sessionId, sessionIndex, query);
		} catch (Exception e) {
			if (sessionId != null) {
				// Before the original exception is rethrown, the cleanup removes both the session
				// record and any data already inserted at its commit.
				deleteAnalysisResults(sessionId, sessionIndex);
			}

			throw e;
		}
	}

	/** Returns the open session for the given ID or throws an exception. */
	private static ExternalAnalysisSessionInfo getOpenSession(String sessionId,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, ServiceException, ServiceException {
		// An unknown ID raises ServiceNotFoundException. A known but no longer open session raises
		// InternalServiceException, so a PUT or POST after a commit fails here.
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId).
				orElseThrow(() -> new ServiceNotFoundException("Unknown session ID: " + sessionId));
		if (!session.isOpen()) {
			throw new InternalServiceException("Session " + sessionId + " has been closed!");
		}
		return session;
	}

	/** Commits the given analysis results, i.e. marks them for integration. */
	private HttpResult commitAnalysisResults(String sessionId, ExternalAnalysisImportSessionIndex sessionIndex,
			HttpQuery query)
			throws StorageException, ServiceException {
		// Because commitSession marks the session committed, a second POST with the same ID is
		// rejected by this open check.
		ExternalAnalysisSessionInfo session = getOpenSession(sessionId, sessionIndex);

		commitSession(sessionIndex, session);
		return createSuccessResult();
	}

	/** Deletes the given analysis results from the DB. */
	private static HttpResult deleteAnalysisResults(String sessionId,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, BadRequestException {
		// Unlike PUT and POST, a delete does not require the session to be open. An unknown ID is
		// reported as a BadRequestException rather than as not found.
		ExternalAnalysisSessionInfo sessionInfo = sessionIndex.getSessionInfo(sessionId).
				orElseThrow(() -> new BadRequestException("Session with id '" + sessionId + "' does not exist."));

		// Data stored under the session's commit is removed before the session record, while the
		// record still supplies that commit.
		sessionIndex.deleteCommit(sessionInfo.getCommit());
		sessionIndex.deleteSession(sessionId);
		return createSuccessResult();
	}

	/** Returns the session ID from the given query. */
	private static String getSessionId(HttpQuery query) throws BadRequestException {
		// A target of "/abc" yields "abc". A target of "/" or an empty target strips to empty and
		// is rejected.
		String sessionId = StringUtils.stripPrefix(query.getTarget(), "/");
		if (StringUtils.isEmpty(sessionId)) {
			throw new BadRequestException("Session id missing!");
		}
		return sessionId;
	}
}
