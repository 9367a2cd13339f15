/*
 * Takes a browser error sent as JSON in a PUT body and stores it as a short and a detailed log
 * record that share one server timestamp. process parses the body, builds both records and sends
 * them to logToProject when the error names a project, or to logGlobal otherwise. logToProject
 * falls back to logGlobal when the project cannot be resolved, so a parsed error is always stored
 * somewhere. The recorded user name comes from LogServiceUtils, driven by the service info setting
 * on whether users are included.
 */
package com.melnevo.service.help;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectJavaScriptErrorLogIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.index.JavaScriptErrorIndex;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.timestamped.JavaScriptError;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Server-side service collecting any JavaScript runtime error occurred in the MelneVo UI.
 */
@ASolmeRioService(id = "report-javascript-error", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for reporting Javascript errors occurred in a browser to the melnevo server log")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'", description = "Puts the recorded error in the corresponding index.")
public class JavaScriptErrorReportService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The method check runs before the body is read, so a request with another method is
		// handled before any parsing or index access.
		query.checkMethod(EHttpMethod.PUT);
		JavaScriptError error = deserialize(query);
		// One timestamp is read once and reused for the short log, the detailed log and its single
		// logging event, so all three carry the same time.
		long timestamp = DateUtils.getNow().getTime();
		ShortJavaScriptErrorLog shortLog = new ShortJavaScriptErrorLog(timestamp, error.getProject(),
				error.getErrorMessage(), error.getUrl(), getLoggedUserName(),
				error.getUserAgent());
		// The detailed log holds a set with exactly one ERROR-level event whose message repeats
		// the error message; the empty first argument is passed as it stands.
		DetailedJavaScriptErrorLog detailedLog = new DetailedJavaScriptErrorLog(timestamp, CollectionUtils
				.asHashSet(new LoggingEventTransport("", error.getErrorMessage(), ELogLevel.ERROR, timestamp)));
		// An empty project string selects the global index. getProject() is dereferenced here, so
		// the parsed error needs a non-null project value.
		if (!error.getProject().isEmpty()) {
			logToProject(error, shortLog, detailedLog);
		} else {
			logGlobal(shortLog, detailedLog);
		}
		// The success reply is reached only after the insert returned without an exception.
		return createSuccessResult();
	}

	/** Logs to global index */
	private void logGlobal(ShortJavaScriptErrorLog shortLog, DetailedJavaScriptErrorLog detailedLog)
			throws StorageException {
		JavaScriptErrorIndex globalIndex = openGlobalIndex(JavaScriptErrorIndex.class, null);
		globalIndex.insertLog(shortLog, detailedLog);
	}

	/** Logs to project index */
	private void logToProject(JavaScriptError error, ShortJavaScriptErrorLog shortLog,
			DetailedJavaScriptErrorLog detailedLog) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		// resolveProject maps the client-supplied project value to a ProjectInfo, or returns null
		// when nothing matches.
		ProjectInfo project = projectIndex.resolveProject(error.getProject());
		if (project == null) {
			// An unresolved project still keeps the error by writing it to the global index
			// instead of dropping it.
			logGlobal(shortLog, detailedLog);
			return;
		}
		// The short log is rebuilt from the original plus the resolved project id; the detailed
		// log is reused unchanged.
		shortLog = new ShortJavaScriptErrorLog(shortLog, project.getId());
		SchemaAwareStorageSystem schema = getProjectStorageSystem(project.getId());
		ProjectJavaScriptErrorLogIndex logIndex = schema.openProjectIndex(ProjectJavaScriptErrorLogIndex.class, null);
		logIndex.insertLog(shortLog, detailedLog);
	}

	/** Determines the logged user's name. */
	private String getLoggedUserName() throws StorageException {
		// Whether a real name is recorded depends on info.isServiceLogIncludeUsers(); the meta
		// index is handed over for the lookup.
		return LogServiceUtils.determineLoggedUserName(info.isServiceLogIncludeUsers(), getUser().getUsername(),
				openGlobalIndex(MetaIndex.class, null));
	}

	/**
	 * Deserializes the given error data. Returns the corresponding error.
	 */
	private static JavaScriptError deserialize(HttpQuery query) throws BadRequestException {
		try {
			// Malformed or empty content surfaces as SolmeRioException and is turned into a
			// bad-request error, so the client sees a request error rather than an internal one.
			return JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(), JavaScriptError.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Unable to parse error", e);
		}
	}

}
