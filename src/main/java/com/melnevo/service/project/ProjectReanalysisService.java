/*
 * Exposes a GET endpoint that re-analyzes one project, named by the query target, and a static
 * helper that does the work so it can also be called with only a service info. The helper first
 * validates the project's connectors under a reanalysis initialization context. A configuration
 * failure comes back as an unsuccessful result rather than as an exception. When validation
 * passes, the helper stores the reanalyzing flag in the project index, resumes the project if it
 * is paused, and then posts a reanalysis job to the scheduler through the message broker.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.ProjectValidationUtils;

import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ReanalyzeProjectTrigger;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ProjectService;
import org.solmerio.engine.service.admin.ProjectServiceApi;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * A {@link SolmeRioServiceBase service} for re-analyzing a project.
 */
@ASolmeRioService(id = ProjectReanalysisService.SERVICE_ID, scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for re-analyzig a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The String success", description = "Re-analyzes the project specified after the slash.")
@MelnevoServiceCriticalEvent(method = EHttpMethod.GET, message = "Project reanalysis event")
public class ProjectReanalysisService extends SolmeRioServiceBase {

	/** Service id */
	public static final String SERVICE_ID = "reanalyze-project";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Non-GET requests are rejected here, before any permission check or storage access.
		query.checkMethod(EHttpMethod.GET);
		String projectName = query.getTarget();
		// Edit permission on the target project is required, and without it nothing is validated
		// or scheduled.
		getPermissions().checkProjectPermission(projectName, EProjectPermission.EDIT);

		// A failed validation is still serialized as an ordinary result object, with its success
		// flag set to false.
		return serializeObjectToHttp(triggerReanalysis(projectName, getServiceInfo()), query);
	}

	/** Triggers a reanalysis */
	public static ProjectServiceApi.ProjectUpdateResult triggerReanalysis(String projectName,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {

		try {

			SchemaAwareStorageSystem globalStorageSystem = serviceInfo.getGlobalStorageSystem();
			// The context has no project (an empty Optional), the global storage system, the
			// global external credentials index, and the PROJECT_REANALYSIS reason.
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(
					Optional.empty(), globalStorageSystem,
					globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_REANALYSIS);
			// Only ProjectConfigurationException is caught, so a StorageException from validation
			// propagates to the caller.
			ProjectValidationUtils.validateConnectorsInProject(projectName,
					serviceInfo.getRootStorageSystemProvider(), context);
		} catch (ProjectConfigurationException e) {
			// For example, project "demo" with message "x" yields "Project demo: x" with success
			// false, and the flag and job steps below are skipped.
			return new ProjectServiceApi.ProjectUpdateResult("Project " + projectName + ": " + e.getMessage(),
					false);
		}

		ProjectIndex projectIndex = IndexUtils.openGlobalIndex(serviceInfo.getRootStorageSystemProvider(),
				ProjectIndex.class);
		// The project is looked up by its exact name, without alias resolution.
		ProjectInfo projectInfo = projectIndex.getProjectWithoutAliasResolution(projectName);
		projectInfo.setReanalyzing(true);
		// Writing the info back persists the flag, since changing the object alone does not store
		// it in the index.
		projectIndex.setProject(projectInfo);

		ProjectService.resumeProjectIfPaused(projectName, serviceInfo);

		JobDescriptor reanalyzeJob = new JobDescriptor(projectName, ReanalyzeProjectTrigger.class, null,
				"User triggered re-analysis.");
		// The job carries the project name, the ReanalyzeProjectTrigger class and a descriptive
		// text, and it is sent through the message broker.
		SchedulerCommunicator.scheduleExternalJob(serviceInfo.getMessageBroker(), reanalyzeJob);

		return new ProjectServiceApi.ProjectUpdateResult("success", true);
	}
}
