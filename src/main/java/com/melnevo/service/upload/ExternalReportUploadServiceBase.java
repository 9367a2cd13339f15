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
 * Base class for services that upload external analysis reports. Subclasses
 * decide how to parse the {@link LazyMultiPartContent} from the
 * {@link HttpQuery} to an {@code ExternalAnalysisImportInfo} instance (from
 * which a session is created).
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' or a redirect if uploading worked.", description = "Uploads an external analysis report to Melnevo.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = ExternalReportUploadServiceBase.REPORT_PARAMETER_NAME, required = true,
				description = "The path of the file to be uploaded."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "message", required = true,
				description = "A message that describes the external analysis, similar to a commit message."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "partition", required = true,
				description =
						"The name of the logical partition to store the results into. All existing data in this partition will "
								+ "be invalidated. A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, "
								+ "they must use different partitions."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "t",
				description = "The commit for which the session should be created. Format is 'branch:timestamp'"),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "revision",
				description = "The repository revision (e.g. Git commit hash) for which the session should be created. Will be resolved to the corresponding commit for the optional paramter 't'."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "repository",
				description = "The repository corresponding to the revision. Must be set if the same revision is present in multiple repositories connected to the project."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "movetolastcommit",
				required = false,
				description =
						"If given and true, the upload timestamp will be adjusted to a free timestamp shortly after the lastest commit before the timestamp passed to the query (recommended for better merge commit handling)."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = ExternalReportUploadServiceBase.REDIRECT_PARAMETER_NAME,
				required = false,
				description =
						"If given and the sender accepts HTML, a redirect response will be sent instead of the string 'success'"),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = ExternalReportUploadServiceBase.SESSION_PARAMETER,
				required = false,
				description =
						"If a session ID is provided with this parameter, the results will be appended to the given session instead "
								+ "of creating a new session.")
})
public abstract class ExternalReportUploadServiceBase extends SessionBasedExternalAnalysisServiceBase {

	/** Name of the query parameter holding the report files. */
	public static final String REPORT_PARAMETER_NAME = "report";

	/**
	 * URL to redirect to after sending the upload (instead of returning the text
	 * "success").
	 */
	public static final String REDIRECT_PARAMETER_NAME = "redirect";

	/**
	 * Id of the session to append the results to. The session must already exist.
	 */
	public static final String SESSION_PARAMETER = "session";

	@Override
	protected HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException {
		// Upload permission and the POST method are both checked before any index is opened or a
		// session is created.
		getPermissions().checkExternalUpload();
		query.checkMethod(EHttpMethod.POST);

		ExternalAnalysisImportSessionIndex sessionIndex =
				openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);

		// When a session id is given, results are appended to that existing session, which must
		// already exist.
		String sessionId = query.getStringParameter(SESSION_PARAMETER);
		ExternalAnalysisSessionInfo session = getOrCreateSession(sessionId, query, sessionIndex);

		// Reports are parsed against the session's commit, so an existing session fixes the commit
		// no matter what "t" says in this request.
		insertImportInfos(sessionIndex, session, parseReports(query, session.getCommit()));

		// A session passed in by the caller is left open; committing it is up to whoever created
		// it. A parse failure before this line leaves a newly created session uncommitted.
		if (sessionId == null) {
			// only if we created the session ourselves, we also need to commit it
			commitSession(sessionIndex, session);
		}

		// The redirect parameter takes effect only after the upload has been stored; whether a
		// redirect is actually sent depends on the request being interactive.
		String url = query.getStringParameter(REDIRECT_PARAMETER_NAME);
		if (url != null) {
			return redirectIfInteractive(query, url);
		}

		return createSuccessResult();
	}

	/**
	 * Obtains a {@link ExternalAnalysisSessionInfo} from the DB for the given
	 * {@code sessionId}. If it is null, creates a new session with information
	 * from the {@code query}.
	 */
	private ExternalAnalysisSessionInfo getOrCreateSession(String sessionId, HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, ServiceException {
		// A null id means no session parameter was sent; an unknown id is a bad request, not a new
		// session.
		if (sessionId == null) {
			return createSession(query, sessionIndex);
		} else {
			return sessionIndex.getSessionInfo(sessionId)
					.orElseThrow(() -> new BadRequestException("No session with ID " + sessionId + " found!"));
		}
	}

	/**
	 * Parses the reports from the given query.
	 *
	 * @throws BadRequestException
	 *             If the reports could not be parsed (e.g. if no report parameter
	 *             was set).
	 */
	protected abstract ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit) throws
			ServiceException, StorageException;

	/**
	 * Extracts the reports from the given query.
	 *
	 * @throws BadRequestException
	 *             If no report parameter was set.
	 */
	public static List<LazyMultiPartContent> extractReports(HttpQuery query) throws BadRequestException {
		// No report part at all, including a missing parameter, is rejected so that nothing gets
		// parsed from an empty upload.
		List<LazyMultiPartContent> reports = query.getMultiPartData(REPORT_PARAMETER_NAME);
		if (reports.isEmpty()) {
			throw new BadRequestException(
					"You did not provide any reports via the " + REPORT_PARAMETER_NAME + " multi-part form data parameter");
		}
		return reports;
	}

}
