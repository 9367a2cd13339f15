/*
 * Guards every query of its subclasses with a permission check on cross-annotation projects.
 * process reads the coverage source options from the query, resolves the cross-annotation projects
 * through the global project index, and collects each one the caller's permissions do not allow
 * reading. If that list is empty, control passes to the subclass hook processCrossAnnotationQuery.
 * Otherwise the hook never runs, and the caller gets a serialized message naming the denied
 * projects.
 */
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

/**
 * Base class for test gap/execution services that check for the access to cross annotation projects before executing the
 * query.
 */
public abstract class CrossAnnotationServiceBase extends AnalysisAwareQueryBasedCachingService {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		List<String> projectsTheUserIsNotAllowedToAccess = findCrossAnnotationProjectsTheUserIsNotAllowedToAccess(query);
		// A denial is answered as an ordinary serialized result, not thrown. For denied projects
		// "a" and "b", the message ends with "a, b".
		if (!projectsTheUserIsNotAllowedToAccess.isEmpty()) {
			return serializeObjectToHttp(
					"You do not have the necessary permissions to view this widget. Please request access to the following projects: "
							+ StringUtils.concat(projectsTheUserIsNotAllowedToAccess, ", "), query);
		}

		return processCrossAnnotationQuery(query);
	}

	private List<String> findCrossAnnotationProjectsTheUserIsNotAllowedToAccess(HttpQuery query)
			throws StorageException, BadRequestException {
		CoverageSourceOptions coverageSourceOptions = CoverageSourceOptions.createFromHttpQuery(query);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		List<String> projectsWithoutPermissions = new ArrayList<>();
		// Each project is checked on its own, so the message lists denied projects in the order
		// the options return them.
		for (String project : coverageSourceOptions.getCrossAnnotationProjects(projectIndex)) {
			if (!getPermissions().mayReadProject(project)) {
				projectsWithoutPermissions.add(project);
			}
		}

		return projectsWithoutPermissions;
	}

	/** Continues processing after the check for cross annotation permissions has passed. */
	protected abstract HttpResult processCrossAnnotationQuery(HttpQuery query)
			throws ServiceException, StorageException;
}
