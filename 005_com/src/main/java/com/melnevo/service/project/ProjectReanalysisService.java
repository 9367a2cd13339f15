/*
 * Handles a GET request that re-analyzes the project named in the request target. process checks
 * the HTTP method and the caller's edit permission on that project, then passes the work to
 * triggerReanalysis and serializes its result. triggerReanalysis first validates the project's
 * connectors using a configuration context built from the global storage system. A configuration
 * error ends it early with an unsuccessful result. Otherwise it flags the project as reanalyzing
 * in the project index, resumes it if paused, and schedules a re-analysis job through the message
 * broker.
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
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for re-analyzing a project.
 */
@ASolmeRioService(id = ProjectReanalysisService.SERVICE_ID, scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for re-analyzig a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The String success", description = "Re-analyzes the project specified after the slash.")
@AMelnevoServiceCriticalEvent(method = EHttpMethod.GET, message = "Project reanalysis event")
public class ProjectReanalysisService extends SolmeRioServiceBase {

	/** The ID of this service. */
	public static final String SERVICE_ID = "reanalyze-project";

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Only GET is accepted, matching the method documented in the annotations above.
		query.checkMethod(EHttpMethod.GET);

		// Per the method documentation, the target is the project name given after the slash.
		String projectName = query.getTarget();

		// Permission is checked before any storage is touched, so callers without edit rights
		// never reach validation or scheduling.
		getPermissions().checkProjectPermission(projectName, EProjectPermission.EDIT);

		// Whatever triggerReanalysis returns, including a failed-validation result, is serialized
		// as the response.
		return serializeObjectToHttp(triggerReanalysis(projectName, getServiceInfo()), query);
	}

	/**
	 * Triggers re-analysis of the given project, after validating the connectors in the project's configuration. Also
	 * resumes the project if it is paused.
	 */
	public static ProjectService.ProjectUpdateResult triggerReanalysis(String projectName,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		try {
			SchemaAwareStorageSystem globalStorageSystem = serviceInfo.getGlobalStorageSystem();
			// The context carries the external credentials index and the project-reanalysis
			// reason, and the leading Optional is left empty.
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(Optional.empty(),
					globalStorageSystem,
					globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_REANALYSIS);
			ProjectValidationUtils.validateConnectorsInProject(projectName, serviceInfo.getRootStorageSystemProvider(),
					context);
		} catch (ProjectConfigurationException e) {
			// A configuration problem yields a result with success false and the project name
			// prefixed to the message, instead of an exception. Storage errors still propagate to
			// the caller.
			return new ProjectService.ProjectUpdateResult("Project " + projectName + ": " + e.getMessage(), false);
		}
		ProjectIndex projectIndex = IndexUtils.openGlobalIndex(serviceInfo.getRootStorageSystemProvider(),
				ProjectIndex.class);
		// The name is looked up as given, without resolving aliases.
		ProjectInfo projectInfo = projectIndex.getProjectWithoutAliasResolution(projectName);
		projectInfo.setReanalyzing(true);
		// The updated flag is stored by writing the project info back into the index.
		projectIndex.setProject(projectInfo);
		ProjectService.resumeProjectIfPaused(projectName, serviceInfo);

		JobDescriptor reanalyzeJob = new JobDescriptor(projectName, ReanalyzeProjectTrigger.class, null,
				"User triggered re-analysis.");
		// Scheduling comes last, after the flag is set and the project is resumed. The method
		// reports success once the job is handed to the broker.
		SchedulerCommunicator.scheduleExternalJob(serviceInfo.getMessageBroker(), reanalyzeJob);
		return new ProjectService.ProjectUpdateResult("success", true);
	}

}
