package com.melnevo.service.audit.file_summary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A service for returning a summary of the contents of a folder in the local
 * file system with the files clustered per file type.
 */
@ASolmeRioService(id = "file-summary-list", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(name = FileSummaryService.PATH_ON_FILE_SYSTEM, methods = EHttpMethod.GET, description = "Selected folder on file system for which file summary should be created.", required = true),
        @ASolmeRioServiceParameterDoc(name = FileSummaryService.INCLUDE_PATTERNS, methods = EHttpMethod.GET, description = "Ant patterns for files included in the summary. Multiple patterns can be separated by comma or newline. Matching is case insensitive.", required = true),
        @ASolmeRioServiceParameterDoc(name = FileSummaryService.EXCLUDE_PATTERNS, methods = EHttpMethod.GET, description = "Ant patterns for files excluded from the summary. Multiple patterns can be separated by comma or newline. Matching is case insensitive.", required = true) })
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Service to retrieve a file summary for a given folder on the local file system showing the file types.", returnValue = "PairList")
public class FileSummaryService extends SolmeRioServiceBase {

	/** Parameter required to pass the path of the folder */
	public static final String PATH_ON_FILE_SYSTEM = "path";

	/**
	 * The list of patterns for files to include in the summary (as separated
	 * list).
	 */
	public static final String INCLUDE_PATTERNS = "includes";

	/**
	 * The list of patterns for files to exclude from the summary (as separated
	 * list).
	 */
	public static final String EXCLUDE_PATTERNS = "excludes";

	/** Class used to produce a hierarchy of the file types of a given path */
	private FileSummary fileSummary;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		String path = query.getStringParameter(PATH_ON_FILE_SYSTEM, "");
		if (StringUtils.isEmpty(path)) {
			return serializeObjectToHttp(new ArrayList<>(), query);
		}

		List<String> includes = query.getStringListParameter(INCLUDE_PATTERNS);
		List<String> excludes = query.getStringListParameter(EXCLUDE_PATTERNS);
		try {
			fileSummary = new FileSummary(path, removeSpaces(includes), removeSpaces(excludes));
		} catch (IOException | SolmeRioException | PatternSyntaxException e) {
			throw new InternalServiceException(e.getMessage(), e);
		}

		return serializeObjectToHttp(fileSummary.getAllLocSorted(), query);
	}

	/** Drops empty patterns and trims surrounding whitespace from the others */
	private static List<String> removeSpaces(List<String> strings) {
		return CollectionUtils.filterAndMap(strings, s -> !StringUtils.isEmpty(s), String::trim);
	}
}
