package com.melnevo.service.testgap;

import com.melnevo.service.testgap.query.CoverageSourceOptions;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/** Service base that checks the cross annotation projects before the actual processing */
public abstract class CrossAnnotationServiceBase extends AnalysisAwareQueryBasedCachingService {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Every cross-annotation project named by the request is checked before any data is
		// fetched, so the subclass never sees a query that reaches projects the user cannot read.
		List<String> projectsTheUserIsNotAllowedToAccess = findCrossAnnotationProjectsTheUserIsNotAllowedToAccess(query);
		// An empty list also covers requests that name no cross-annotation projects at all, and
		// these go straight to the subclass.
		if (projectsTheUserIsNotAllowedToAccess.isEmpty()) {
			return processCrossAnnotationQuery(query);
		}

		// The full list of denied projects is passed on, so the result can name all of them at
		// once rather than only the first.
		return getResultForUserWithInsufficientRights(query, projectsTheUserIsNotAllowedToAccess);
	}

	/**
	 * Returns a result for users whose request contained references to projects that they have no read access to. It
	 * serializes a list of project names and returns it in the body of the result with a status code of 403
	 * (Forbidden). Subclasses can override it to change the result (e.g. to return serialized data instead of an
	 * error).
	 */
	protected HttpResult getResultForUserWithInsufficientRights(HttpQuery query,
			List<String> projectsTheUserIsNotAllowedToAccess) {
		return serializeObjectToHttp("You do not have the necessary permissions to view this widget. Please request " +
				"access to the following projects: " +
				StringUtils.concat(projectsTheUserIsNotAllowedToAccess, ", "), query).createWithStatusCode(403);
	}

	/**
	 * Returns a list of all cross-annotation projects mentioned in the service parameters that the user is not allowed
	 * to read.
	 */
	private List<String> findCrossAnnotationProjectsTheUserIsNotAllowedToAccess(HttpQuery query)
			throws StorageException, BadRequestException {
		// Parsing the coverage options can throw a BadRequestException for malformed parameters,
		// and that exception propagates out of process to the caller.
		CoverageSourceOptions coverageSourceOptions = CoverageSourceOptions.createFromHttpQuery(query);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		List<String> projectsWithoutPermissions = new ArrayList<>();
		// Project names come from the global project index rather than the current project's
		// index, because cross-annotation can refer to other projects.
		for (String project : coverageSourceOptions.getCrossAnnotationProjects(projectIndex)) {
			if (!getPermissions().mayReadProject(project)) {
				projectsWithoutPermissions.add(project);
			}
		}
		return projectsWithoutPermissions;
	}

	/** Same as {@link #process(HttpQuery)} but the user is guaranteed to have read-access to all related projects. */
	protected abstract HttpResult processCrossAnnotationQuery(HttpQuery query)
			throws ServiceException, StorageException;
}
