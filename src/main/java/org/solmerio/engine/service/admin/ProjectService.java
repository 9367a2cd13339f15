package org.solmerio.engine.service.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;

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
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.PermissionLookup;
import org.solmerio.engine.service.permissions.PermissionModifier;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Service for managing projects. */
@Path("api/projects")
public class ProjectService extends ApiBase implements ProjectServiceApi {

	/** {@inheritDoc} */
	@Override
	public List<ProjectInfo> getAllProjects(boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException {
		// Projects are shown when the caller holds VIEW on either the project id or its alias, so
		// both permission sets are looked up for every entry.
		PermissionLookup<EProjectPermission> permissionLookup = getPermissions().getProjectPermissionLookup();
		List<ProjectInfo> result = new ArrayList<>();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		// The index is read in full, so the cost of this call grows with the number of projects,
		// whatever the caller can see.
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			Set<EProjectPermission> permissions = permissionLookup.getPermissions(projectInfo.getId());
			Set<EProjectPermission> aliasPermissions = permissionLookup.getPermissions(projectInfo.getAlias());

			// first check if we should include deleted/reanalyzing projects, then the view permission
			if ((includeDeleting || !projectInfo.isDeleting()) && (includeReanalyzing || !projectInfo.isReanalyzing())
					&& (permissions.contains(EProjectPermission.VIEW) || aliasPermissions
							.contains(EProjectPermission.VIEW))) {
				result.add(projectInfo);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String[] getAllProjectAliases(boolean includeDeleting, boolean includeReanalyzing) throws StorageException {
		// The first argument to getVisibleProjects is passed as true so that aliases come back.
		// Visibility and the deleting and reanalyzing filters are left to the permission layer.
		return CollectionUtils.toArray(getPermissions()
				.getVisibleProjects(true, includeDeleting, includeReanalyzing), String.class);
	}

	/** {@inheritDoc} */
	@Override
	public ProjectInfo getProject(String projectId) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		// The exact-id lookup and the alias lookup are both needed to tell "no such project" apart
		// from "called with an alias".
		ProjectInfo projectInfoForId = projectIndex.getProjectWithoutAliasResolution(projectId);
		ProjectInfo projectInfoForAlias = projectIndex.resolveProject(projectId);

		// An alias that resolves while no project has that id is rejected as a bad request, not
		// treated as not found. This endpoint accepts ids only.
		if (projectInfoForAlias != null && projectInfoForId == null) {
			throw new BadRequestException(createErrorMessageForServiceCallUsingProjectAlias(projectId));
		}

		// This may be null when neither an id nor an alias matches. Callers such as deleteProject
		// and editProject dereference the result directly.
		return projectInfoForId;
	}

	/**
	 * Two things are done to delete a project:
	 * <ol>
	 * <li>
	 * Flag the project as being deleted.
	 * <li>
	 * Schedule a DeleteProjectTrigger job to drop all remaining data.
	 * </ol>
	 * <p>
	 * Callers of this method can set a flag to forcibly delete a project, even if it is currently in
	 * the state of being deleted already or reanalyzing.
	 * </p>
	 */
	@Override
	public void deleteProject(String projectId, boolean forceDelete, boolean deleteAllAssignments)
			throws StorageException, UnauthorizedException {
		ProjectInfo projectToDelete = getProject(projectId);

		// When force-delete is not set, a project that is already deleting or reanalyzing is
		// reported as not found instead of being scheduled a second time.
		if (projectToDelete.isDeletingOrReanalyzing() && !forceDelete) {
			throw new NotFoundException("Cannot delete project " + projectId + " which is being deleted/reanalyzed!");
		}

		if (deleteAllAssignments) {
			PermissionModifier permissionModifier = getPermissions().createPermissionModifier();
			// Role assignments are removed before the deleting flag is stored. If the deletion is
			// not forced, they stay in place and can be reimported for a new project with the same
			// id or alias.
			permissionModifier.removeAllProjectRoleAssignments(projectToDelete);
		}

		// The flag is persisted before the job is scheduled. From then on the project is hidden
		// from default listings, and its alias no longer blocks other projects in checkValidAlias.
		projectToDelete.setDeleting(true);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		projectIndex.setProject(projectToDelete);

		// A paused project would keep the deletion job from being scheduled. For that reason the
		// project is resumed before the job is queued.
		resumeProjectIfPaused(projectId, getServiceInfo());

		JobDescriptor deletionJob = new JobDescriptor(projectId, DeleteProjectTrigger.class, null,
				"Deletion of project + " + projectId + " by user.");
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(), deletionJob);
	}

	/** {@inheritDoc} */
	@Override
	public ProjectUpdateResult editProject(String projectId, ProjectInfo newProjectInfo) throws StorageException {
		ProjectInfo oldProjectInfo = getProject(projectId);
		// The id in the path must equal the id in the body.
		if (!projectId.equals(newProjectInfo.getId())) {
			throw new BadRequestException("May not put with different id.");
		}
		// The loaded project must also carry that same id, so that an alias-based path cannot be
		// used to rename.
		if (!oldProjectInfo.getId().equals(newProjectInfo.getId())) {
			throw new BadRequestException("This may not change the project's id.");
		}

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		// check that alias is allowed
		String newAlias = newProjectInfo.getAlias();
		// An empty or null alias is normalised to null, which clears the alias instead of storing
		// "".
		if (StringUtils.isEmpty(newAlias)) {
			newProjectInfo.setAlias(null);
		} else {
			checkValidAlias(projectIndex, projectId, newAlias);
		}

		// The creation timestamp always comes from the stored project, so a client cannot
		// overwrite it through the body.
		newProjectInfo.setCreationTimestamp(oldProjectInfo.getCreationTimestamp());

		// The global index is written before the per-project configuration. If the configuration
		// update fails, the two copies of the name and alias disagree.
		projectIndex.setProject(newProjectInfo);
		updateProjectConfiguration(newProjectInfo);

		// differences between the old and new project info are not checked, so a
		// re-analysis is always reported as required
		return new ProjectUpdateResult("success", true);
	}

	/** Creates error message for a service call using a project alias. */
	static String createErrorMessageForServiceCallUsingProjectAlias(String projectAlias) {
		return "Projects service can't be called with an alias: " + projectAlias;
	}

	/**
	 * Updates the project configuration to contain the name and alias of the given project info, so
	 * that both stay in sync.
	 */
	private void updateProjectConfiguration(ProjectInfo projectInfo) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(getServiceInfo()
				.getRootStorageSystemProvider().openStorageSystem(projectInfo.getId()));
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// This is a read-modify-write of the whole configuration object. Only the name and alias
		// are changed, and all other settings keep their stored values.
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		projectConfiguration.setName(projectInfo.getName());
		projectConfiguration.setAlias(projectInfo.getAlias());
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}

	/**
	 * Checks that a given alias is valid, i.e. does not conflict with the alias of a different project
	 * that is not being deleted and does only contain allowed characters.
	 */
	private static void checkValidAlias(ProjectIndex projectIndex, String id, String alias) throws StorageException {
		// Character validation runs before the uniqueness scan, so malformed aliases are rejected
		// without reading the index.
		if (!ProjectConfigurationUtils.isValidIdOrAlias(alias)) {
			throw new BadRequestException("The alias contains invalid characters! Allowed characters are -_.a-zA-Z0-9");
		}
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			// Projects that are being deleted are skipped, so their alias can be reused right
			// away.
			if (projectInfo.isDeleting()) {
				continue;
			}
			// A project may keep its own alias. Only a match on a different id counts as a
			// conflict.
			if (alias.equals(projectInfo.getAlias()) && !projectInfo.getId().equals(id)) {
				throw new BadRequestException("The alias is already in use by another project!");
			}
		}
	}

	/** Resumes the given project in the scheduling filter if it is paused. */
	public static void resumeProjectIfPaused(String projectName, ISolmeRioServiceInfo info) throws StorageException {
		WorkerIndex workerIndex = info.getGlobalStorageSystem()
				.openGlobalIndex(WorkerIndex.class, null);
		ProjectSchedulingFilter filter = workerIndex.getSchedulingFilterAccess().get();
		// The filter is written back only when it actually changed. An unpaused project causes no
		// write.
		if (filter.isProjectPaused(projectName)) {
			filter.resumeProject(projectName);
			workerIndex.getSchedulingFilterAccess().set(filter);
		}
	}

}
