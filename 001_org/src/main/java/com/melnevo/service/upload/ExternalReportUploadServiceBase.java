/*
 * Handles POST uploads of external analysis reports. After checking upload permission, it either
 * creates a new import session or resumes the one named by the session parameter. The subclass
 * then turns the request into import infos for that session's commit, and those infos are inserted
 * into the session. A session created by the request is committed in the same request, while a
 * session passed in by ID is left uncommitted here. The response is a redirect when a redirect URL
 * is given and the plain success result otherwise.
 */
package com.melnevo.service.upload;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * Base service to store external analysis reports in Melnevo.
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' or a redirect if uploading worked.", description = "Uploads an external analysis report to Melnevo.")
@ASolmeRioServiceParameterDocs({ @ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = ExternalReportUploadServiceBase.REPORT_PARAMETER_NAME, required = true, description = "The path of the file to be uploaded."), @ASolmeRioServiceParameterDoc(methods = {
		EHttpMethod.POST }, name = "message", required = true, description = "A message that describes the external analysis, similar to a commit message."),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.POST }, name = "partition", required = true, description = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = "t", description = "The commit for which the session should be created. Format is 'branch:timestamp'"),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.POST }, name = "revision", description = "The repository revision (e.g. Git commit hash) for which the session should be created. Will be resolved to the corresponding commit for the optional paramter 't'."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = "repository", description = "The repository corresponding to the revision. Must be set if the same revision is present in multiple repositories connected to the project."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = "movetolastcommit", required = false, description = "If given and true, the upload timestamp will be adjusted to a free timestamp shortly after the lastest commit before the timestamp passed to the query (recommended for better merge commit handling)."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = ExternalReportUploadServiceBase.REDIRECT_PARAMETER_NAME, required = false, description = "If given and the sender accepts HTML, a redirect response will be sent instead of the string 'success'"),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = ExternalReportUploadServiceBase.SESSION_PARAMETER, required = false, description = "If a session ID is provided with this parameter, the results will be appended to the given session instead of creating a new session.") })
public abstract class ExternalReportUploadServiceBase extends SessionBasedExternalAnalysisServiceBase {

	/** The name of the HTTP parameter for the report. */
	public static final String REPORT_PARAMETER_NAME = "report";

	/**
	 * Parameter with a URL to redirect the user to instead of showing the "success"
	 * message.
	 */
	public static final String REDIRECT_PARAMETER_NAME = "redirect";

	/** The name of the HTTP parameter for the session. */
	public static final String SESSION_PARAMETER = "session";

	@Override
	protected HttpResult processWithStatusLogging(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before the HTTP method check, so a caller without external
		// upload rights is rejected whatever method was used.
		getPermissions().checkExternalUpload();
		query.checkMethod(EHttpMethod.POST);

		// The session index is opened once and handed to each later step, so session lookup,
		// creation, insertion and commit all work on this same index object.
		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);
		String sessionId = query.getStringParameter(SESSION_PARAMETER);
		ExternalAnalysisSessionInfo session = getOrCreateSession(sessionId, query, sessionIndex);

		// Parsing needs the session's commit, which is why the session is resolved first; for a
		// resumed session this is the commit stored with it, not one derived from this request's
		// parameters.
		ExternalAnalysisImportInfos importInfos = parseReports(query, session.getCommit());
		insertImportInfos(sessionIndex, session, importInfos);
		// Only a session created in this request is committed here; when the caller passed a
		// session ID, the session stays uncommitted so that further results can be appended to it.
		if (sessionId == null) {
			commitSession(sessionIndex, session);
		}
		// A redirect URL takes precedence over the success result; whether a real redirect is sent
		// is decided by redirectIfInteractive.
		String url = query.getStringParameter(REDIRECT_PARAMETER_NAME);
		if (url != null) {
			return redirectIfInteractive(query, url);
		}
		return createSuccessResult();
	}

	/**
	 * Creates a new session if no {@code sessionId} is given. Otherwise fetches the
	 * existing session from the {@link ExternalAnalysisImportSessionIndex} and fails if
	 * it does not exist.
	 */
	private ExternalAnalysisSessionInfo getOrCreateSession(String sessionId, HttpQuery query,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, ServiceException {
		// A null ID means no session parameter was sent, so a fresh session is built from the
		// query. An unknown non-null ID is a client error: it yields a BadRequestException rather
		// than a new session.
		if (sessionId == null) {
			return createSession(query, sessionIndex);
		} else {
			ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId)
					.orElseThrow(() -> new BadRequestException("No session with ID " + sessionId + " found!"));
			// Copies the resumed session's commit into the inherited sessionCommit field and
			// records the fetch in processingMessages; the query is not read in this branch, so t,
			// revision and repository have no effect on a resumed session.
			sessionCommit = session.getCommit();
			processingMessages.add("Fetched session with id " + session.getSessionId());
			return session;
		}
	}

	/** Retrieves all new findings from a report */
	protected abstract ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit)
			throws ServiceException, StorageException;

	/** Extracts the report parts from the {@code query}. */
	public static List<LazyMultiPartContent> extractReports(HttpQuery query) throws BadRequestException {
		// Every multi-part entry sent under the report parameter is returned, so one upload may
		// carry several report files. An empty list, meaning none was sent, is rejected with a
		// BadRequestException instead of returning nothing to parse.
		List<LazyMultiPartContent> reports = query.getMultiPartData(REPORT_PARAMETER_NAME);
		if (reports.isEmpty()) {
			throw new BadRequestException(
					"You did not provide any reports via the " + ExternalReportUploadServiceBase.REPORT_PARAMETER_NAME
							+ " multi-part form data parameter");
		}
		return reports;
	}

}
