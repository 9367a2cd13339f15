/*
 * Answers GET requests with analysis progress for either the current project or all projects.
 * process checks the HTTP method, then picks a branch by whether a project storage system is
 * bound. Each branch checks its own permission before opening any index. Both branches read the
 * index named "analysis-progress" and serialize what they gather with serializeObjectToHttp.
 */
package org.solmerio.engine.service.index;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for reporting analysis progress.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for reporting the analysis progress.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "List<RevisionAnalysisProgress> for project service, Map<String, List<RevisionAnalysisProgress>> for global service",
		description = "Returns the progress for the current project or for all projects.")
public class AnalysisProgressService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The method check comes before dispatch, so it applies to both the project and the global
		// branch.
		query.checkMethod(EHttpMethod.GET);

		// A missing project storage system marks the cross-project invocation, which returns a map
		// instead of a single list.
		if (getProjectStorageSystem() == null) {
			return processGlobalService(query);
		}
		return processLocalService(query);
	}

	/** Handles the local (project) query case. */
	private HttpResult processLocalService(HttpQuery query) throws ServiceException, StorageException {
		// Read permission on the current project is enough here, while the global branch demands
		// project administration.
		getPermissions().checkRead();

		AnalysisProgressIndex progressIndex = openIndexInProject("analysis-progress",
				AnalysisProgressIndex.class, null);

		return serializeObjectToHttp(progressIndex.getProgress(), query);
	}

	/** Handles the global case. */
	private HttpResult processGlobalService(HttpQuery query) throws StorageException, ServiceException {
		// The global view spans every visible project, so it asks for project-admin permission
		// rather than per-project read access.
		getPermissions().checkAdminProjects();

		// Keys are project names, so each project appears once; with no visible projects the
		// response is an empty map.
		Map<String, List<RevisionAnalysisProgress>> result = new HashMap<>();
		for (String project : getVisibleProjects(false)) {
			// No project storage system is bound in this mode, so each project's partition of the
			// root storage system is wrapped to open its index.
			SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
					getServiceInfo().getRootStorageSystem().getPartition(project));
			AnalysisProgressIndex progressIndex = (AnalysisProgressIndex) projectStorageSystem
					.openIndex("analysis-progress", AnalysisProgressIndex.class, null);
			result.put(project, progressIndex.getProgress());
		}
		return serializeObjectToHttp(result, query);
	}
}
