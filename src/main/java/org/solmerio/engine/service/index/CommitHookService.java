/*
 * Lets a repository commit hook start externally triggered jobs without a session; the caller
 * names a repository URL plus a user name and access key in the request parameters. process hands
 * the URL to extractAndScheduleAffectedTriggers, which scans every project's repository-to-trigger
 * mapping and collects matching trigger names per project id. It then runs the supplied permission
 * check on the whole set of affected project ids, and only afterwards sends one scheduling call
 * per project and trigger. The public static entry point takes the storage provider, the message
 * broker and a nullable checker as arguments, so it can be called without a service instance.
 */
package org.solmerio.engine.service.index;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * This service is used to trigger analysis based on a commit hook.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = CommitHookService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description =
		"Allows to trigger periodic jobs via a commit hook.")
@ASolmeRioServiceMethodDocs({
	@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Pass trigger information", returnValue = "the string 'success'"),
	@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Pass trigger information", returnValue = "the string 'success'")})
@ASolmeRioServiceParameterDocs({
	@ASolmeRioServiceParameterDoc(name = CommitHookService.REPOSITORY_PARAMETER,
			methods = {EHttpMethod.GET, EHttpMethod.POST},
			description = "The URL of the repository affected or a prefix of "
					+ "the URL. To determine triggers that should be scheduled, "
					+ "this URL must be a prefix of the repository URLs used by "
					+ "the triggers. So being too detailed here might stop the "
					+ "hook from working."),
	@ASolmeRioServiceParameterDoc(name = CommitHookService.USERNAME_PARAMETER,
			methods = {EHttpMethod.GET, EHttpMethod.POST},
			description = "The name of the user used for authentication."),
	@ASolmeRioServiceParameterDoc(name = CommitHookService.ACCESS_KEY_PARAMETER,
			methods = {EHttpMethod.GET, EHttpMethod.POST},
			description = "The access key of the user used for authentication.")})
public class CommitHookService extends SolmeRioServiceBase {

	/** Key of the user name parameter. */
	public static final String USERNAME_PARAMETER = "user";

	/** Key of the access key parameter. */
	public static final String ACCESS_KEY_PARAMETER = "access-token";

	/** Service name. */
	public static final String SERVICE_NAME = "post-commit-hook";

	/** Key of the repository request parameter. */
	public static final String REPOSITORY_PARAMETER = "repository";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both methods are accepted, so hooks that can send only one of them behave alike.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);
		query.requireParameter(REPOSITORY_PARAMETER);
		String repository = query.getStringParameter(REPOSITORY_PARAMETER);

		// The lambda makes authentication and authorization part of the scheduling call. It runs
		// after the affected projects are known and before anything is scheduled.
		extractAndScheduleAffectedTriggers(repository, getServiceInfo().getRootStorageSystemProvider(),
				getServiceInfo().getMessageBroker(), projects -> checkPermissions(query, projects));

		// Success is reported even when no trigger matched the repository and nothing was
		// scheduled.
		return createSuccessResult();
	}

	/**
	 * Retrieves the service permissions for the caller stated within the given
	 * query. This method checks if the necessary parameters are given and
	 * authenticates the user.
	 */
	private ServicePermissions getServicePermissions(HttpQuery query)
			throws BadRequestException, StorageException, UnauthorizedException {
		// Credentials are demanded only inside the permission check, so they are read after the
		// repository scan has already run.
		query.requireParameter(USERNAME_PARAMETER);
		query.requireParameter(ACCESS_KEY_PARAMETER);
		String username = query.getStringParameter(USERNAME_PARAMETER);
		String accessKey = query.getStringParameter(ACCESS_KEY_PARAMETER);

		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		// Both lookups happen regardless of outcome. A missing user and a mismatching key lead to
		// the same rejection below.
		User user = userIndex.getValue(username);

		AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);
		String expectedAccessKey = accessKeyIndex.getValue(username);

		// A null expected key makes equals return false, so a user without a stored key is
		// rejected.
		if ((user != null) && accessKey.equals(expectedAccessKey)) {
			return new ServicePermissions(user, null, openGlobalIndex(UserGroupIndex.class, null),
					openGlobalIndex(ProjectIndex.class, null), openGlobalIndex(PermissionIndex.class, null));
		} else {
			throw new UnauthorizedException("Invalid user or mismatch in access key!");
		}
	}

	/**
	 * Extracts all builds affected by the given repository and schedules a
	 * rebuild for them. If a <code>permissionChecker</code> is provided, the set
	 * of project ids affected will be passed as parameter.
	 * 
	 * @param <X>
	 *            The exception that the permission checker may throw.
	 */
	public static <X extends Exception> void extractAndScheduleAffectedTriggers(String repository,
			IStorageSystemProvider rootStorageSystem, IMessageBroker messageBroker,
			CollectionUtils.ConsumerWithException<Set<String>, X> permissionChecker) throws StorageException, X {
		// Triggers are collected for all projects first. The checker sees every affected project
		// before any scheduling call is made.
		SetMap<String, String> triggerNamesByProjectId = determineExternalTriggers(repository, rootStorageSystem);
		// With a null checker nothing is checked and every matched trigger is scheduled.
		if (permissionChecker != null) {
			permissionChecker.accept(triggerNamesByProjectId.getKeys());
		}

		// Each project and trigger pair is handed to the scheduler communicator together with the
		// broker, one call per pair.
		for (String project : triggerNamesByProjectId.getKeys()) {
			for (String triggerName : triggerNamesByProjectId.getCollection(project)) {
				SchedulerCommunicator.scheduleExternallyStartedTrigger(messageBroker, project, triggerName);
			}
		}
	}

	/**
	 * Extracts projects/trigger pairs which are affected by the repository.
	 */
	private static SetMap<String, String> determineExternalTriggers(String repository,
			IStorageSystemProvider rootStorageSystem) throws StorageException {
		SetMap<String, String> triggerNamesByProjectId = new SetMap<>();

		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystem);
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			// Projects being deleted or reanalyzed are left out, so their triggers are neither
			// permission-checked nor scheduled.
			if (projectInfo.isDeletingOrReanalyzing()) {
				continue;
			}

			String projectId = projectInfo.getId();

			for (String triggerName : getTriggerNamesForProject(projectId, repository, rootStorageSystem)) {
				triggerNamesByProjectId.add(projectId, triggerName);
			}
		}
		return triggerNamesByProjectId;
	}

	/**
	 * Retrieves for a single project the trigger names matching the repository.
	 */
	private static List<String> getTriggerNamesForProject(String projectId, String repository,
			IStorageSystemProvider rootStorageSystem) throws StorageException {
		// Opens each project's own storage partition and reads its mapping index without a history
		// option. Matching the URL against the stored repositories is left to
		// getTriggerNamesForURL.
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystem.openStorageSystem(projectId));
		RepositoryToTriggerMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
		return mappingIndex.getTriggerNamesForURL(repository);
	}

	/**
	 * Checks whether the current user has enough permissions to extract and
	 * schedule all affected triggers. This check is done before any job is
	 * scheduled.
	 */
	private void checkPermissions(HttpQuery query, Set<String> externallyTriggeredProjects) throws ServiceException {
		// The user is authenticated once, before the loop, even when the project set is empty. Bad
		// credentials are therefore rejected even if no trigger matched.
		try {
			ServicePermissions permissions = getServicePermissions(query);
			for (String project : externallyTriggeredProjects) {
				// Every affected project is checked against the same permissions object.
				permissions.checkCommitHook(project);
			}

		} catch (StorageException e) {
			// Storage failures while reading users, keys or indexes are rethrown as an internal
			// service error, so the checker only throws ServiceException.
			throw new InternalServiceException(e.getMessage(), e);
		}
	}

}
