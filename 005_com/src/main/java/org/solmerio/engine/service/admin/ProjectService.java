package org.solmerio.engine.service.admin;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.permissions.PermissionLookup;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An HTTP service that allows to manage the available projects. This service has the following endpoints:
 * <ul>
 * <li>Get all Project Ids: GET /projects</li>
 * <li>Get specific project: GET /projects/{projectId}</li>
 * <li>Delete specific project: DELETE /projects/{projectId}</li>
 * </ul>
 * If the 'detail' paramter is set, all endpoints returns project infos instead of the projects identifiers (names).
 * Deleting projects are excluded by default.
 */
@ASolmeRioService(id = "projects", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Allows to manage (i.e. CRUD) the available projects. The elements managed are ProjectInfo instances.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String[], a list of projects or one project (identified by the id or the alias)", description = "If this service is called without arguments, the names of all projects which are not marked as "
		+ "deleted are returned. In case the boolean parameter detail is set, ProjectInfos are returned "
		+ "instead of names."
		+ "" + "If the boolean parameter deleting is set, it returns all projects.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = ProjectService.DELETING_PARAMETER_NAME, description = "Whether to include projects marked as deleted or not."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = ProjectService.REANALYZING_PARAMETER_NAME, description = "Whether to include reanalyzing projects or not."),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.DELETE }, name = ProjectService.FORCE_DELETE_PARAMETER_NAME, description = "Whether to force project deletion regardless "
						+ "of current deletion or re-analysis state.") })
@AMelnevoServiceCriticalEvent(method = { EHttpMethod.DELETE }, message = "Project deletion event")
public class ProjectService extends ElementListServiceBase<ProjectInfo> {

	/** Parameter name for including deleting projects */
	protected static final String DELETING_PARAMETER_NAME = "include-deleting";

	/** Parameter name for including reanalyzing projects */
	protected static final String REANALYZING_PARAMETER_NAME = "include-reanalyzing";

	/** Parameter name for force deleting projects */
	protected static final String FORCE_DELETE_PARAMETER_NAME = "force-delete";

	/** The {@link ProjectIndex} */
	private ProjectIndex projectIndex;

	/** Constructor */
	public ProjectService() {
		super(ProjectInfo.class);
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The project index is reopened on every request, before the base class dispatches, so
		// every handler below reads the field from the current request rather than a stale one.
		projectIndex = openGlobalIndex(ProjectIndex.class, null);
		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetPermissions(ProjectInfo projectInfo) throws StorageException, UnauthorizedException {
		// View rights are checked on the real id only; getElement never resolves aliases.
		getPermissions().checkProjectPermission(projectInfo.getId(), EProjectPermission.VIEW);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkDeletePermissions(ProjectInfo projectToDelete) throws StorageException, UnauthorizedException {
		getPermissions().checkProjectPermission(projectToDelete.getId(), EProjectPermission.DELETE);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions(ProjectInfo projectInfo) throws StorageException, UnauthorizedException {
		getPermissions().checkProjectPermission(projectInfo.getId(), EProjectPermission.EDIT);
	}

	/** Project creation is disabled */
	@Override
	protected void checkCreatePermissions() throws UnauthorizedException {
		getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
	}

	/**
	 * {@inheritDoc} Permission checking for the entire list is not required for getting the project names. The
	 * returned projects are filtered by their view permissions instead.
	 */
	@Override
	protected void checkGetAllPermissions() {
		// Do nothing
	}

	/**
	 * {@inheritDoc} Permission checks not used, because project creation is disabled for the {@link ProjectService}.
	 */
	@Override
	protected void createPermissions(ProjectInfo newElement) {
		// Reaching this means the base class tried to create a project, which this service never
		// allows; creation requests are refused in createElement.
		CCSMAssert.fail("This service may not be used to create a project.");
	}

	/**
	 * @throws BadRequestException
	 *             as creation is disabled for the {@link ProjectService}.
	 */
	@Override
	protected void createElement(ProjectInfo newElement, HttpQuery query) throws BadRequestException {
		// Creation is refused for every request, even though the permission check above would pass
		// for callers allowed to create projects.
		throw new BadRequestException("This service may not be used to create a project.");
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult elementsGetAllQuery(HttpQuery query) throws StorageException {
		// Obtain parameters
		boolean deleting = query.getBooleanParameter(DELETING_PARAMETER_NAME);
		boolean reanalyzing = query.getBooleanParameter(REANALYZING_PARAMETER_NAME);

		// Names come from the permission lookup rather than from the project index; the first
		// argument passed to it is always true here.
		return serializeObjectToHttp(
				CollectionUtils.toArray(getPermissions().getVisibleProjects(true, deleting, reanalyzing), String.class),
				query);
	}

	/** Obtains all visible projects */
	private List<ProjectInfo> getProjectInfoOfVisibleProjects(boolean deleting, boolean reanalyzing)
			throws StorageException {
		PermissionLookup<EProjectPermission> permissionLookup = getPermissions().getProjectPermissionLookup();
		List<ProjectInfo> result = new ArrayList<>();
		// Permissions are checked per project here, which is why the list-level permission check
		// is empty.
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			Set<EProjectPermission> permissions = permissionLookup.getPermissions(projectInfo.getId());
			Set<EProjectPermission> aliasPermissions = permissionLookup.getPermissions(projectInfo.getAlias());

			// A project is listed only if it passes both state filters and the caller has VIEW on
			// either its id or its alias; a deleting project that is also reanalyzing needs both
			// flags set to appear.
			if ((deleting || !projectInfo.isDeleting()) && (reanalyzing || !projectInfo.isReanalyzing())
					&& (permissions.contains(EProjectPermission.VIEW)
							|| aliasPermissions.contains(EProjectPermission.VIEW))) {
				result.add(projectInfo);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult elementsGetAllQueryDetailed(HttpQuery query) throws StorageException {
		// Obtain parameters
		boolean deleting = query.getBooleanParameter(DELETING_PARAMETER_NAME);
		boolean reanalyzing = query.getBooleanParameter(REANALYZING_PARAMETER_NAME);

		return serializeObjectToHttp(getProjectInfoOfVisibleProjects(deleting, reanalyzing), query);
	}

	/** {@inheritDoc} */
	@Override
	protected ProjectInfo getElement(String projectId, HttpQuery query) throws StorageException, BadRequestException {
		ProjectInfo projectInfoForId = projectIndex.getProjectWithoutAliasResolution(projectId);
		ProjectInfo projectInfoForAlias = projectIndex.resolveProject(projectId);
		// An id that only resolves as an alias is rejected rather than silently mapped, so reads,
		// updates and deletes always act on the project named by its real id; an unknown id yields
		// null.
		if (projectInfoForAlias != null && projectInfoForId == null) {
			throw new BadRequestException(createErrorMessageForServiceCallUsingProjectAlias(projectId));
		}

		return projectInfoForId;
	}

	/**
	 * Create error message for disabled service calls using a project alias.
	 */
	/* package */ static String createErrorMessageForServiceCallUsingProjectAlias(String projectAlias) {
		return "Projects service can't be called with an alias: " + projectAlias;
	}

	/** Functionality in base class not used */
	@Override
	protected String[] listElementNames() {
		// The get-all paths are overridden above, so the base class should never list names
		// through here.
		CCSMAssert.fail("Shouldn't be called as caller is overwritten.");
		return null;
	}

	/** Functionality in base class not used */
	@Override
	protected ProjectInfo[] listElements() {
		// Same as for names: the detailed listing is overridden, so this is never expected to run.
		CCSMAssert.fail("Shouldn't be called as caller is overwritten.");
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(ProjectInfo projectToDelete, HttpQuery query)
			throws StorageException, ServiceException {
		String projectId = projectToDelete.getId();

		boolean forceDelete = query.getBooleanParameter(FORCE_DELETE_PARAMETER_NAME);

		// Without force-delete, a project already deleting or reanalyzing is refused, so a second
		// deletion job is not scheduled for it.
		if (projectToDelete.isDeletingOrReanalyzing() && !forceDelete) {
			throw new ServiceNotFoundException(
					"Cannot delete project " + projectId + " which is being deleted/reanalyzed!");
		}

		// mark project as deleting in the index
		projectToDelete.setDeleting(true);
		// The deleting flag is stored before the job is scheduled, so listings and alias checks
		// already treat the project as deleted while the job is pending.
		projectIndex.setProject(projectToDelete);

		// resume the project in case it has been paused
		resumeProjectIfPaused(projectId, getServiceInfo());

		// trigger deletion
		JobDescriptor deletionJob = new JobDescriptor(projectId, DeleteProjectTrigger.class, null,
				"Deletion of project + " + projectId + " by user.");
		// Resuming first matters because a paused project would otherwise keep the scheduled
		// deletion job from running.
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(), deletionJob);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult elementUpdateQuery(ProjectInfo currentValue, ProjectInfo newValue, HttpQuery query)
			throws ServiceException, StorageException {
		super.elementUpdateQuery(currentValue, newValue, query);
		// The result always reports success with reanalysis required, whatever fields were
		// changed.
		return serializeObjectToHttp(new ProjectUpdateResult("success", true), query);
	}

	/**
	 * Updates an existing project in the project index.
	 *
	 * @param oldProjectInfo
	 *            The old project info.
	 * @param newProjectInfo
	 *            The new project info.
	 * @param query
	 *            Not used.
	 */
	@Override
	protected void updateElement(ProjectInfo oldProjectInfo, ProjectInfo newProjectInfo, HttpQuery query)
			throws StorageException, InternalServiceException {
		String projectId = oldProjectInfo.getId();
		if (!projectId.equals(newProjectInfo.getId())) {
			throw new InternalServiceException("May not put with different id.");
		}
		// Repeats the id check above with a different message; the first check always fires first.
		if (!oldProjectInfo.getId().equals(newProjectInfo.getId())) {
			throw new InternalServiceException("This may not change the project's id.");
		}
		String newAlias = newProjectInfo.getAlias();
		// An empty alias is stored as null, so "no alias" always has a single form in the index
		// and the configuration.
		if (StringUtils.isEmpty(newAlias)) {
			newProjectInfo.setAlias(null);
		} else {
			// Validation happens before anything is written, so a rejected alias leaves both the
			// index and the configuration unchanged.
			checkValidAlias(projectId, newAlias);
		}

		// do not allow to set creation timestamp
		newProjectInfo.setCreationTimestamp(oldProjectInfo.getCreationTimestamp());

		// The index is written before the project configuration; if the configuration update
		// fails, the index already holds the new name and alias.
		projectIndex.setProject(newProjectInfo);

		updateProjectConfiguration(newProjectInfo);
	}

	/**
	 * Updates the {@link ProjectConfiguration} with the changes from the {@link ProjectInfo}.
	 */
	private void updateProjectConfiguration(ProjectInfo projectInfo) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projectInfo.getId()));
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// Only name and alias are copied into the configuration; other fields of the new project
		// info are kept only in the project index.
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		projectConfiguration.setName(projectInfo.getName());
		projectConfiguration.setAlias(projectInfo.getAlias());

		// set the project configuration
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}

	/**
	 * Checks, if the given alias is valid and may be used in, e.g., URLs, command-line arguments, etc.
	 */
	private void checkValidAlias(String id, String alias) throws StorageException, InternalServiceException {
		if (!ProjectConfigurationUtils.isValidIdOrAlias(alias)) {
			throw new InternalServiceException("The alias is contains invalid characters!");
		}

		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			// Deleting projects are skipped, so an alias can be reused as soon as its owner is
			// marked deleting; the project's own current alias does not count as a clash.
			if (!projectInfo.isDeleting() && alias.equals(projectInfo.getAlias()) && !projectInfo.getId().equals(id)) {
				throw new InternalServiceException("The alias is already in use by another project!");
			}
		}
	}

	/**
	 * This method resumes the project with the given id in case it is paused.
	 */
	public static void resumeProjectIfPaused(String projectName, ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		WorkerIndex workerIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(WorkerIndex.class, null);
		ProjectSchedulingFilter schedulingFilter = workerIndex.getSchedulingFilterAccess().get();
		// Nothing is written when the project is not paused, so calling this for a running project
		// has no effect.
		if (schedulingFilter.isProjectPaused(projectName)) {
			schedulingFilter.resumeProject(projectName);
			// set filter again -> persist the change
			workerIndex.getSchedulingFilterAccess().set(schedulingFilter);
		}
	}

	/** Wraps the project update result into a simple java class. */
	public static class ProjectUpdateResult {

		/** whether a reanalysis was required or not */
		@JsonProperty("reAnalysisIsRequired")
		private boolean reAnalysisIsRequired;
		/** the message to be displayed */
		@JsonProperty("message")
		private String message;

		/** Constructor. */
		public ProjectUpdateResult(String message, boolean reAnalysisIsRequired) {
			this.reAnalysisIsRequired = reAnalysisIsRequired;
			this.message = message;
		}
	}
}
