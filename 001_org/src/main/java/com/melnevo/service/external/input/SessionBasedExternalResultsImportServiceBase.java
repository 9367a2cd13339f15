/*
 * Serves a four-step upload protocol for external analysis results over one endpoint, keyed by
 * session ID. After checking upload permission, the request's HTTP method picks the step. GET
 * opens a session from the query parameters and returns its ID, and PUT adds import infos parsed
 * by the subclass to an open session. POST commits that session, and DELETE removes both the
 * session and the data stored under its commit. A PUT carrying the skip-session parameter runs
 * create, insert and commit in one call, and deletes that session again if a step fails.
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

/**
 * Basic class for all external analysis input services
 */
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The session ID as PLAIN/TEXT string.", description = "This method is used to obtain a new session ID."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success' if addition worked.", description = "Adds results for one or more file to the session. The body must be of type ExternalAnalysisImportInfos. The session ID is passed as last part of the URL. For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' if closing the session worked.", description = "Commits and closes the given session. The session ID is passed as last part of the URL. The content of the request body is ignored."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string 'success' if deletion worked.", description = "This method is used to delete a session in case of abortion. The session ID is passed as last part of the URL. ") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "t", required = true, description = "The commit for which the session should be created. "
				+ "This commit should be the commit from the repository for which the code was obtained. If no commit is provided, the current time will be used."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "message", required = false, description = "A message that describes the external analysis, similar to a commit message."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "partition", required = true, description = "The name of the logical partition to store the results into. "
				+ "All existing data in this partition will be invalidated. "
				+ "A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.PUT, name = SessionBasedExternalResultsImportServiceBase.SKIP_SESSION_PARAMETER, required = false, description = "If the parameter is given, no session needs to be attached and a new one is created and closed on the fly after the service call. "
				+ "NOTE: This means all parameters usually used for GET request need to be specified for the request.") })
public abstract class SessionBasedExternalResultsImportServiceBase extends SessionBasedExternalAnalysisServiceBase {

	/** Query parameter that indicates that no session should be used. */
	public static final String SKIP_SESSION_PARAMETER = "skip-session";

	/**
	 * Extracts the import infos from the query BODY during a PUT.
	 */
	protected abstract ExternalAnalysisImportInfos getImportInfos(HttpQuery query)
			throws ServiceException, StorageException;

	// The upload permission is checked before the session index is opened, so a caller without it
	// touches no storage. The single index instance opened here is handed to every step of the
	// request.
	@Override
	protected HttpResult processWithStatusLogging(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkExternalUpload();
		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);
		switch (query.getMethod()) {
		case GET:
			return obtainSessionId(query, sessionIndex);
		case PUT:
			return insertAnalysisResults(query, sessionIndex);
		case POST:
			return commitAnalysisResults(getSessionId(query), sessionIndex);
		case DELETE:
			return deleteAnalysisResults(getSessionId(query), sessionIndex);
		default:
			throw new InternalServiceException("Unknown/unsupported HTTP method: " + query.getMethod());
		}
	}

	private HttpResult obtainSessionId(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException {
		ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);
		return new HttpResult(EMimeType.PLAIN, session.getSessionId());
	}

	private HttpResult insertAnalysisResults(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws ServiceException, StorageException {
		// Only presence is tested, so any non-null value, even 'false', selects the session-free
		// path.
		boolean skipSession = query.getStringParameter(SKIP_SESSION_PARAMETER) != null;
		if (skipSession) {
			importWithoutSession(query, sessionIndex);
		} else {
			// Without the parameter, the session must exist and still be open, and getOpenSession
			// checks this before getImportInfos reads the body.
			ExternalAnalysisSessionInfo session = getOpenSession(getSessionId(query), sessionIndex);
			insertImportInfos(sessionIndex, session, getImportInfos(query));
		}
		return createSuccessResult();
	}

	// Creates a throwaway session from the same query parameters a GET uses, so a session-free PUT
	// has to carry those parameters too.
	private void importWithoutSession(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException {
		// Stays null until session creation succeeds, so a failure inside createSession leaves
		// nothing to delete.
		String sessionId = null;
		try {
			ExternalAnalysisSessionInfo sessionInfo = createSession(query, sessionIndex);
			sessionId = sessionInfo.getSessionId();
			ExternalAnalysisSessionInfo session = getOpenSession(sessionId, sessionIndex);
			insertImportInfos(sessionIndex, session, getImportInfos(query));
			commitAnalysisResults(sessionId, sessionIndex);
		} catch (Exception e) {
			if (sessionId != null) {
				deleteAnalysisResults(sessionId, sessionIndex);
			}
			throw e;
		}
	}

	// Looks up the session, stores its commit in the shared sessionCommit field and adds a
	// processing message, and only then rejects closed sessions. The commit is therefore recorded
	// even when the session turns out to be closed. Unknown IDs give a not-found error, and closed
	// ones an internal error.
	private ExternalAnalysisSessionInfo getOpenSession(String sessionId,
			ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException, ServiceException {
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId)
				.orElseThrow(() -> new ServiceNotFoundException("Unknown session ID: " + sessionId));
		sessionCommit = session.getCommit();
		processingMessages.add("Obtained session with id " + session.getSessionId());
		if (!session.isOpen()) {
			throw new InternalServiceException("Session " + sessionId + " has been closed!");
		}
		return session;
	}

	// Goes through getOpenSession, so commitSession only runs for a session that exists and is
	// still open.
	private HttpResult commitAnalysisResults(String sessionId, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException {
		ExternalAnalysisSessionInfo session = getOpenSession(sessionId, sessionIndex);
		commitSession(sessionIndex, session);
		return createSuccessResult();
	}

	// Unlike commit, deletion does not require the session to be open, and it reports an unknown
	// ID as a bad request rather than not found. Data under the session's commit is deleted before
	// the session record itself.
	private static HttpResult deleteAnalysisResults(String sessionId, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, BadRequestException {
		ExternalAnalysisSessionInfo sessionInfo = sessionIndex.getSessionInfo(sessionId)
				.orElseThrow(() -> new BadRequestException("Session with id '" + sessionId + "' does not exist."));

		sessionIndex.deleteCommit(sessionInfo.getCommit());
		sessionIndex.deleteSession(sessionId);
		return createSuccessResult();
	}

	// Takes the request target minus its leading slash as the ID, so target '/abc123' gives
	// 'abc123'. An empty target or a bare '/' is rejected as a bad request.
	private static String getSessionId(HttpQuery query) throws BadRequestException {
		String sessionId = StringUtils.stripPrefix(query.getTarget(), "/");
		if (StringUtils.isEmpty(sessionId)) {
			throw new BadRequestException("Session id missing!");
		}
		return sessionId;
	}

}
