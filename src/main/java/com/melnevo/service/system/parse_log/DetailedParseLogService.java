/*
 * Returns one page of a project's parse and scanner log entries. process checks the
 * view-system-status permission, loads every entry from the project's ParseLogIndex, and sorts
 * them by their natural order. It then cuts a page using the start and max query parameters,
 * clamped to the list size. For example, with 120 entries, start=100 and max=50 give the range 100
 * to 120, so 20 entries are returned; start=200 clamps both ends to 120 and yields an empty list.
 */
package com.melnevo.service.system.parse_log;

import com.melnevo.index.parse_log.DetailedParseLogEntry;
import com.melnevo.index.parse_log.ParseLogIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service that provides the parser log for the specific project.
 */
@ASolmeRioService(id = DetailedParseLogService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that provides the parser log for the specific project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Returns a list with DetailedParseLogEntry objects.", description = "List of all parser and scanner problems.")
@ASolmeRioServiceParameterDocs({
		// Documented as required, but process substitutes 0 for start and 50 for max when they are
		// absent.
		@ASolmeRioServiceParameterDoc(name = DetailedParseLogService.START_INDEX_PARAMETER, required = true, description = "The logs will start at this given index"),
		@ASolmeRioServiceParameterDoc(name = DetailedParseLogService.MAX_RESULTS_PARAMETER, required = true, description = "Limits the number of returned logs to the given number") })
public class DetailedParseLogService extends SolmeRioServiceBase {

	/** Name of this service. */
	public static final String SERVICE_NAME = "parse-log-detailed";

	/**
	 * Start index for pagination. Indexes start with 0 so the first element of
	 * each page is included, but the last one is not.
	 */
	protected static final String START_INDEX_PARAMETER = "start";
	/** The maximum number of results to return. */
	protected static final String MAX_RESULTS_PARAMETER = "max";
	/** The default maximum number of results to return. */
	private static final int DEFAULT_MAX_RESULTS = 50;

	@SuppressWarnings("unchecked")
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkViewSystemStatus();

		ParseLogIndex index = openProjectIndex(ParseLogIndex.class, null);

		// The whole log is loaded and sorted on every request, even when only a small page is
		// returned.
		List<DetailedParseLogEntry> logs = index.getAllParseLogEntries();
		int startIndex = query.getIntParameter(START_INDEX_PARAMETER, 0);
		int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, DEFAULT_MAX_RESULTS);
		// Clamping start to the size keeps subList legal when the caller pages past the end.
		int start = Math.min(startIndex, logs.size());
		// end is measured from the unclamped startIndex, so a start beyond the size makes start
		// and end equal and the page empty.
		int end = Math.min(startIndex + maxResults, logs.size());

		// Bounds depend only on the list size, so computing them before sorting is harmless;
		// sorting must happen before subList so the page follows the sorted order.
		Collections.sort(logs);

		// subList is a view of the sorted list, so it is copied into a standalone ArrayList before
		// serialization.
		return serializeObjectToHttp(new ArrayList<DetailedParseLogEntry>(logs.subList(start, end)), query);
	}

}
