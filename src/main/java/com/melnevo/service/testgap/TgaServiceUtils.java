package com.melnevo.service.testgap;

import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.query.TgaSingleIssueRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * These are stateless helpers for test gap services that work on issue queries and
 * cross-annotation projects.
 */
public class TgaServiceUtils {

	/**
	 * Processes a query that determines a set of issues and performs a TGA query for each issue.
	 *
	 * @param query       the service query. Must contain the "query" parameter of the issue query
	 * @param serviceInfo the service info in which this service is currently executing
	 */
	public static Map<String, AssessedTgaData> processIssueQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, ServiceException {
		// This fails the request early if "query" is missing, before any storage is touched.
		query.requireParameter("query");
		String issueQuery = query.getStringParameter("query");

		List<String> issueIds;
		try {
			// Parse and compile errors are caller mistakes, so they are rethrown below as a bad
			// request rather than a server error.
			issueIds = IssueMetricQueryUtils.runIssueQueryNow(issueQuery, serviceInfo.getProjectStorageSystem(),
					serviceInfo.getGlobalStorageSystem(), serviceInfo.getUser());
		} catch (QueryParsingException | QueryCompilationException e) {
			// turn exceptions from the issue query end into bad request exceptions
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
		// All issues are preloaded at once so the per-issue requests below share one cache instead
		// of each reading the mapping index.
		RepositoryCommitIssueMappingIndexCache mappingIndexCache =
				createAndPreloadIssueMappingCache(serviceInfo, issueIds);
		Map<String, AssessedTgaData> data = new HashMap<>();
		// The result map is keyed by issue ID. Duplicate IDs from the query overwrite earlier
		// entries, and an empty result gives an empty map.
		for (String issueId : issueIds) {
			TgaSingleIssueRequest request =
					TgaSingleIssueRequest.createFromHttpQuery(issueId, query, serviceInfo, mappingIndexCache);
			AssessedTgaData fetchUnassessedData = request.fetchAndAssessData();
			data.put(issueId, fetchUnassessedData);
		}
		return data;
	}

	/**
	 * Opens project indexes for cross-annotation projects. Resolves local aliases and performs permission checks.
	 * Permission checks are made on the cross-annotation projects themselves, NOT on the local projects with the
	 * aliases.
	 */
	public static <T extends IProjectIndex> PairList<String, T> getCrossAnnotationIndexes(Collection<String> projectNames, Class<T> indexClass, ISolmeRioServiceInfo serviceInfo) throws StorageException, ServiceException {
		ProjectIndex projectIndex =
				serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
		PairList<String, T> indexes = new PairList<>();
		for (String projectName : projectNames) {
			// The alias is resolved before the permission check, so the check applies to the real
			// target project and not to the local alias name.
			projectName = projectIndex.resolveAlias(projectName);
			serviceInfo.getPermissions().checkReadInProject(projectName);
			SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(
					serviceInfo.getRootStorageSystemProvider(), projectName);
			// The result is keyed by the resolved name, not the name the caller passed.
			indexes.add(projectName, projectStorageSystem.openProjectIndex(indexClass, null));
		}
		return indexes;
	}

	/** Create and preloads the index mapping and preload for all commits for given issue IDs */
	public static RepositoryCommitIssueMappingIndexCache createAndPreloadIssueMappingCache(ISolmeRioServiceInfo serviceInfo,
																						   List<String> issueIds) throws StorageException {
		RepositoryCommitIssueMappingIndex mappingIndex =
				serviceInfo.getProjectStorageSystem().openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		// The cache is limited to the given issue IDs, so requests for other issues cannot rely on
		// it.
		return new RepositoryCommitIssueMappingIndexCache(mappingIndex, issueIds);
	}
}
