/*
 * Serves the project files whose paths match one Ant pattern given in the filter parameter.
 * process reads every key of the project's content index, using the history option derived from
 * the query, and passes that key list with the pattern to filter. filter keeps the keys accepted
 * by an IncludeExcludeAntPatternSupport built with no excludes. The matching list is serialized
 * back to the caller.
 */
package org.solmerio.engine.service.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns files from the given project, filtered by an Apache Ant pattern.
 */
@ASolmeRioService(id = "project-files", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns files from the given project, filtered by an Apache Ant pattern.")
@ASolmeRioServiceParameterDoc(name = ProjectFilesService.FILTER_PATTERN, methods = EHttpMethod.GET, description = "Ant pattern to filter project files. Matching is case insensitive.", required = true)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String>", description = "Returns files from the given project that match a given Ant pattern.")
public class ProjectFilesService extends SolmeRioServiceBase {

	/** Parameter defining the Ant pattern to filter project files. */
	public static final String FILTER_PATTERN = "filter";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The history option decides which state of the content index is read, so the file list
		// follows what the query asks for.
		HistoryAccessOption historyOption = determineHistoryOption(query);

		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content",
				historyOption);

		// Each key of the content index is a file path, so this is the full candidate list before
		// any pattern is applied.
		List<String> filePaths = contentIndex.getAllKeys();

		String include = query.getStringParameter(FILTER_PATTERN);
		// A missing or empty filter leaves the include list empty rather than holding an empty
		// pattern.
		List<String> includes = new ArrayList<>();
		if (include != null && !include.isEmpty()) {
			// Arrays.asList wraps the one pattern in a fixed-size single-element list.
			includes = Arrays.asList(include);
		}

		return serializeObjectToHttp(filter(filePaths, includes), query);
	}

	/** Filter a list of files by an Apache Ant pattern. */
	private static List<String> filter(List<String> filePaths, List<String> includes) {
		// With no excludes, only the include patterns decide whether a path is kept.
		List<String> excludes = CollectionUtils.emptyList();
		ArrayList<String> result = new ArrayList<>();
		IncludeExcludeAntPatternSupport patternMatcher = new IncludeExcludeAntPatternSupport(false, includes, excludes);
		// Paths are tested one at a time, so the result keeps the order of the index keys.
		for (String filePath : filePaths) {
			if (patternMatcher.isIncluded(filePath)) {
				result.add(filePath);
			}
		}
		return result;
	}
}
