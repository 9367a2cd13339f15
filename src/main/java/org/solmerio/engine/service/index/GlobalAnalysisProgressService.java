/*
 * Collects the analysis progress of every project visible to the caller, keyed by project id, for
 * callers with system-status or administrative rights. For each project it opens the progress and
 * repository log indexes in that project's partition and lets the base class's
 * createProgressDescriptors pair them. A project whose indexes cannot be read is logged and left
 * out of the map.
 */
package org.solmerio.engine.service.index;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.AnalysisProgressDescriptor;

/**
 * Service for reporting the global analysis progress.
 */
@ASolmeRioService(id = "analysis-progress", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for reporting the global analysis progress.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<String, List<RevisionAnalysisProgress>>", description = "Returns the progress for all projects.")
public class GlobalAnalysisProgressService extends AnalysisProgressServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		// Either right suffices: the administrative check is consulted only when the system-status
		// permission is missing.
		if (!getPermissions().mayViewSystemStatus()) {
			getPermissions().checkAccessAdministrativeServices();
		}

		Map<String, List<AnalysisProgressDescriptor>> result = new HashMap<>();
		// Ids are taken without alias resolution, so the map keys are project ids, not aliases.
		for (String project : getVisibleProjectsWithoutAliasResolution()) {
			// Projects with this id are skipped and never appear in the result.
			if (project.equals("##maintenance##")) {
				continue;
			}
			// Failures are caught per project, so one unreadable project does not end the whole
			// request.
			try {
				SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
						getServiceInfo().getRootStorageSystemProvider().openStorageSystem(project));
				AnalysisProgressIndex progressIndex = projectStorageSystem
						.openProjectIndex(AnalysisProgressIndex.class, null);
				RepositoryLogIndex logIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
				result.put(project, createProgressDescriptors(progressIndex, logIndex));
			} catch (StorageException e) {
				getLogger().error("Error obtaining information for project " + project + ": " + e.getMessage(), e);
			}
		}

		return serializeObjectToHttp(result, query);
	}

}
