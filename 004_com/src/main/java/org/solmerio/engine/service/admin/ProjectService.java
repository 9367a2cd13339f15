/*
 * Serves the api/projects REST resource, listing, reading, editing and deleting projects through
 * the global ProjectIndex. editProject and deleteProject both start with getProject, so its rule
 * holds for them too: a string that matches a project only through its alias is rejected with a
 * 400. An edit writes the global index entry first and then copies the name and alias into the
 * project's own MetaIndex configuration. A deletion marks the entry as deleting, clears any pause
 * in the worker scheduling filter, and then queues a deletion job through the message broker.
 */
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
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The central access point for all project services.
 */
@Path("api/projects")
public class ProjectService extends ApiBase implements ProjectServiceApi {

	@Override
	public List<ProjectInfo> getAllProjects(boolean includeDeleting, boolean includeReanalyzing) throws StorageException {
		// Permissions are checked against both the id and the alias, so a grant under either one
		// makes the project visible.
		PermissionLookup<EProjectPermission> permissionLookup = getPermissions().getProjectPermissionLookup();
		List<ProjectInfo> result = new ArrayList<>();

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			Set<EProjectPermission> permissions = permissionLookup.getPermissions(projectInfo.getId());
			Set<EProjectPermission> aliasPermissions = permissionLookup.getPermissions(projectInfo.getAlias());

			// State filtering runs before the permission test. For example, with includeDeleting
			// false a project that is being deleted is skipped even if the user has VIEW on it.
			if ((!includeDeleting && projectInfo.isDeleting())
					|| (!includeReanalyzing && projectInfo.isReanalyzing())) {
				continue;
			}

			if (permissions.contains(EProjectPermission.VIEW) || aliasPermissions.contains(EProjectPermission.VIEW)) {
				result.add(projectInfo);
			}
		}

		return result;
	}

	@Override
	public String[] getAllProjectAliases(boolean includeDeleting, boolean includeReanalyzing) throws StorageException {
		// Builds the list from the permission service's visible-project list rather than from the
		// index, then turns the collection into a String array.
		return CollectionUtils.toArray(getPermissions().getVisibleProjects(
				true, includeDeleting, includeReanalyzing), String.class);
	}

	@Override
	public ProjectInfo getProject(String projectId) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		// Looks up the string as a plain id, with no alias resolution.
		ProjectInfo projectInfoForId = projectIndex.getProjectWithoutAliasResolution(projectId);
		// Looks up the same string again through resolveProject, which tells a match by alias
		// apart from a match by id.
		ProjectInfo projectInfoForAlias = projectIndex.resolveProject(projectId);

		// Example: for a project with id abc and alias core, "core" finds no id match but does
		// find an alias match, so the request fails with 400. "abc" returns the project. A string
		// that matches nothing returns null.
		if (projectInfoForAlias != null && projectInfoForId == null) {
			throw new BadRequestException(createErrorMessageForServiceCallUsingProjectAlias(projectId));
		}

		return projectInfoForId;
	}

	@Override
	public void deleteProject(String projectId, boolean forceDelete) throws StorageException {
		ProjectInfo projectToDelete = getProject(projectId);
		// Without forceDelete, a project that is already being deleted or reanalyzed is refused
		// with NotFoundException. With forceDelete, the flag is set again and another job is
		// queued.
		if (projectToDelete.isDeletingOrReanalyzing() && !forceDelete) {
			throw new NotFoundException("Cannot delete project " + projectId + " which is being deleted/reanalyzed!");
		}

		// The deleting flag is stored before the job is queued. From then on, listings without
		// include-deleting hide the project, and checkValidAlias ignores its alias.
		projectToDelete.setDeleting(true);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		projectIndex.setProject(projectToDelete);

		// Clears a pause for this id in the worker scheduling filter before the deletion job is
		// queued.
		resumeProjectIfPaused(projectId, getServiceInfo());

		JobDescriptor deletionJob = new JobDescriptor(projectId, DeleteProjectTrigger.class, null, "Deletion of project + "
				+ projectId + " by user.");
		// The job is only sent through the message broker here. The data itself is removed later
		// by the job with DeleteProjectTrigger, not during this call.
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(), deletionJob);
	}

	@Override
	public ProjectUpdateResult editProject(String projectId, ProjectInfo newProjectInfo) throws StorageException {
		ProjectInfo oldProjectInfo = getProject(projectId);

		// The path id must equal the id in the request body.
		if (!projectId.equals(newProjectInfo.getId())) {
			throw new BadRequestException("May not put with different id.");
		}

		// The stored project's id must also match, so an edit can never re-key an entry.
		if (!oldProjectInfo.getId().equals(newProjectInfo.getId())) {
			throw new BadRequestException("This may not change the project's id.");
		}

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		String newAlias = newProjectInfo.getAlias();
		// An empty alias is stored as null, which clears the alias. A non-empty alias must pass
		// the character and uniqueness checks.
		if (StringUtils.isEmpty(newAlias)) {
			newProjectInfo.setAlias(null);
		} else {
			checkValidAlias(projectIndex, projectId, newAlias);
		}

		// The creation timestamp always comes from the stored entry, so a client value is
		// overwritten.
		newProjectInfo.setCreationTimestamp(oldProjectInfo.getCreationTimestamp());
		projectIndex.setProject(newProjectInfo);
		// Name and alias are copied into the per-project configuration after the global index has
		// been updated.
		updateProjectConfiguration(newProjectInfo);

		// The result is always the message "success" with the reanalysis flag set to true.
		return new ProjectUpdateResult("success", true);
	}

	/** Description message which is used to inform the user that she did something wrong */
	static String createErrorMessageForServiceCallUsingProjectAlias(String projectAlias) {
		return "Projects service can't be called with an alias: " + projectAlias;
	}

	private void updateProjectConfiguration(ProjectInfo projectInfo) throws StorageException {
		// Opens the project's own storage system, keyed by the project id, wrapped for
		// schema-aware access.
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(getServiceInfo()
				.getRootStorageSystemProvider().openStorageSystem(projectInfo.getId()));
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		// Only the name and alias are overwritten. All other fields read from the stored
		// configuration are written back unchanged.
		projectConfiguration.setName(projectInfo.getName());
		projectConfiguration.setAlias(projectInfo.getAlias());
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}

	/** Check whether the alias is valid and not already in use (except by itself). */
	private static void checkValidAlias(ProjectIndex projectIndex, String id, String alias) throws StorageException {
		if (!ProjectConfigurationUtils.isValidIdOrAlias(alias)) {
			throw new BadRequestException("The alias contains invalid characters! Allowed characters are -_.a-zA-Z0-9");
		}

		// Scans every project entry one by one. A conflict needs three things at once: the other
		// project is not being deleted, it has the same alias, and it has a different id.
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			// Example: if project abc holds alias core, abc may keep core, but project xyz asking
			// for core is refused. Once abc is marked as deleting, xyz may take core.
			if (!projectInfo.isDeleting() && alias.equals(projectInfo.getAlias()) && !projectInfo.getId().equals(id)) {
				throw new BadRequestException("The alias is already in use by another project!");
			}
		}
	}

	/** Resume project if it is paused */
	public static void resumeProjectIfPaused(String projectName, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// This is static and takes the service info as a parameter, so it can run without a
		// ProjectService instance. deleteProject passes the project id as the key.
		WorkerIndex workerIndex = (WorkerIndex) serviceInfo.getGlobalStorageSystem().openGlobalIndex(WorkerIndex.class, null);
		ProjectSchedulingFilter schedulingFilter = workerIndex.getSchedulingFilterAccess().get();
		// A read-modify-write of the scheduling filter. It is written back only when this project
		// was actually paused.
		if (schedulingFilter.isProjectPaused(projectName)) {
			schedulingFilter.resumeProject(projectName);
			workerIndex.getSchedulingFilterAccess().set(schedulingFilter);
		}
	}
}
