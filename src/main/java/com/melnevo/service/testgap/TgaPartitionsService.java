/*
 * Lists test partitions per project in the same response shape, a list of ProjectPartitionsInfo.
 * Without a project parameter, it collects the coverage partitions of every project visible to the
 * requester. With one, it checks read permission, resolves the alias or id, and then reads
 * partitions one of two ways. If a branch parameter is present, it reads them from
 * MethodLastTestedIndex at that branch's head and sorts them. If not, it reads them from
 * ExternalAnalysisPartitionIndex.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns a list of test partitions for projects.
 */
@ASolmeRioService(id = "test-partitions", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns a list of ProjectPartitionInfo objects")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<ProjectPartitionInfo>", description = "Returns a list ProjectPartitionInfo objects. Each object tells a projectId and test partitions.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = TgaPartitionsService.BRANCH_PARAMETER, description = "The branch name for the partitions. If not set, returns partitions across all branches of a projectId."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = TgaPartitionsService.PROJECT_PARAMETER, description = "The projectId id or alias for which to fetch the partition info. If empty, all projects are considered.")
})
public class TgaPartitionsService extends SolmeRioServiceBase {

	/** Service ID */
	public static final String SERVICE_NAME = "test-partitions";

	/** The branch parameter */
	static final String BRANCH_PARAMETER = "branch";

	/** The project parameter */
	static final String PROJECT_PARAMETER = "project";

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Requests with other HTTP methods are rejected here, before any index is opened.
		query.checkMethod(EHttpMethod.GET);
		String unresolvedProject = query.getStringParameter(PROJECT_PARAMETER);
		// A missing or empty project value switches to the all-visible-projects listing.
		if (StringUtils.isEmpty(unresolvedProject)) {
			return serializeObjectToHttp(getProjectPartitions(), query);
		}

		// The permission check runs on the value exactly as given, before it is resolved to a
		// ProjectInfo.
		getPermissions().checkReadInProject(unresolvedProject);

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		ProjectInfo projectInfo = projectIndex.resolveProject(unresolvedProject);

		// Only the presence of the key decides this branch. Its value, even if empty, is passed on
		// as the branch name.
		if (query.getParameters().containsKey(BRANCH_PARAMETER)) {
			MethodLastTestedIndex methodLastTestedIndex = getProjectStorageSystem(projectInfo.getId())
					.openProjectIndex(MethodLastTestedIndex.class,
							HistoryAccessOption.readHead(query.getStringParameter(BRANCH_PARAMETER)));
			// The partitions are sorted and wrapped in a one-element list so this response has the
			// same shape as the all-projects case.
			List<ProjectPartitionsInfo> projectPartitions = Collections
					.singletonList(new ProjectPartitionsInfo(projectInfo.getProjectAliasOrId(),
							CollectionUtils.sort(methodLastTestedIndex.getPartitions())));
			return serializeObjectToHttp(projectPartitions, query);
		} else {
			// Without a branch, coverage partitions come from ExternalAnalysisPartitionIndex and
			// are returned in the order that index provides.
			ExternalAnalysisPartitionIndex partitionIndex = getProjectStorageSystem(projectInfo.getId())
					.openProjectIndex(ExternalAnalysisPartitionIndex.class, null);
			return serializeObjectToHttp(Collections.singletonList(new ProjectPartitionsInfo(
					projectInfo.getProjectAliasOrId(), partitionIndex.getCoveragePartitions())), query);
		}
	}

	private List<ProjectPartitionsInfo> getProjectPartitions() throws StorageException {
		List<ProjectPartitionsInfo> projectPartitions = new ArrayList<>();
		List<String> idsOfVisibleProjects = getPermissions().getVisibleProjects(false, false, false);
		// When no project is visible, an empty list is returned without opening the project index.
		if (idsOfVisibleProjects.isEmpty()) {
			return projectPartitions;
		}

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		// Each visible project that resolves in the index contributes one entry, labelled with its
		// alias or id.
		for (ProjectInfo projectInfo : projectIndex.getValues(idsOfVisibleProjects)) {
			ExternalAnalysisPartitionIndex partitionIndex = getProjectStorageSystem(projectInfo.getId())
					.openProjectIndex(ExternalAnalysisPartitionIndex.class, null);
			projectPartitions.add(new ProjectPartitionsInfo(
					projectInfo.getProjectAliasOrId(), partitionIndex.getCoveragePartitions()));
		}
		return projectPartitions;
	}

}
