package org.solmerio.engine.service.admin;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.ARequiresNoPermission;
import org.solmerio.engine.service.api.authorization.ARequiresProjectPermission;
import org.solmerio.engine.service.api.logging.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Allows getting all available projects and details about a specific project.
 * <p>
 * The target path specifies the project ID.
 */
@Path("/projects")
@Hidden
public class LegacyProjectService extends ApiBase {

	/**
	 * This is injected per request and used to obtain the ProjectService instance that does the
	 * real work.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * This method gets all entries. Note that the user only sees projects for
	 * which he has any authorization.
	 *
	 * @param includeDeleting    should projects within the deletion phase be
	 *                           included
	 * @param includeReanalyzing should re-analyzing projects be included
	 * @return all projects that match the given criteria (visible and/ or
	 * deleting etc....)
	 */
	@GET
	@ARequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Produces({"application/xml", "text/xml", "application/json"})
	public Object getAllProjects(@QueryParam("include-deleting") boolean includeDeleting,
			@QueryParam("include-reanalyzing") boolean includeReanalyzing,
			@QueryParam("detail") @DefaultValue("false") boolean detail) throws StorageException {
		// The detail flag chooses between full project records and the lighter alias list. Both
		// respect the deleting and re-analyzing flags.
		ProjectService resource = resourceContext.getResource(ProjectService.class);
		if (detail) {
			return resource.getAllProjects(includeDeleting, includeReanalyzing);
		} else {
			return resource.getAllProjectAliases(includeDeleting, includeReanalyzing);
		}
	}

	/**
	 * Get a project with specific ID.
	 *
	 * @param projectId The ID of the project.
	 * @param exists    Checks whether a project with the given {@code projectId} exists. If the
	 *                  flag is enabled, this method returns true if the project exists or false in
	 *                  all other cases (even if no read access is permitted).
	 * @return Whether the project exists if {@code exists} is {@code true}, otherwise the
	 * project corresponding to the given projectId.
	 * @throws ServiceException If {@code exists} is {@code false} and the user may not read
	 *                          the project.
	 */
	@GET
	@Path("/{projectId}")
	@Produces({"application/xml", "text/xml", "application/json"})
	@ARequiresNoPermission
	public Object getProject(@PathParam("projectId") String projectId, @QueryParam("exists") boolean exists)
			throws StorageException, ServiceException {
		ProjectService resource = resourceContext.getResource(ProjectService.class);
		// The existence check runs before any read permission check. It answers true or false for
		// any project ID, even one the caller cannot read.
		if (exists) {
			return resource.getProject(projectId) != null;
		}
		// Read permission is checked before the project is loaded, so unauthorized callers get an
		// error rather than the data.
		getPermissions().checkReadInProject(projectId);
		return resource.getProject(projectId);
	}


	/**
	 * With this method it is possible to delete an existing project.
	 */
	@DELETE
	@Path("/{project}")
	@ARequiresProjectPermission(EProjectPermission.DELETE)
	@AMelnevoServiceCriticalEvent(value = "Project deletion event")
	@Produces({"application/xml", "text/xml", "application/json"})
	public Response deleteProject(@PathParam("project") String projectId,
			@QueryParam("force-delete") boolean forceDelete) throws StorageException {

		// The DELETE permission is enforced by the annotation, and the critical-event annotation
		// logs the call. The force flag is passed to ProjectService unchanged.
		ProjectService resource = resourceContext.getResource(ProjectService.class);
		resource.deleteProject(projectId, forceDelete);
		// The legacy success result is converted to a JAX-RS response for this endpoint.
		return SolmeRioServiceBase.createSuccessResult().convertToResponse();
	}

	/**
	 * Updates the project info.
	 *
	 * @param projectId      The ID of the project.
	 * @param newProjectInfo The new project-info.
	 */
	@PUT
	@Path("/{project}")
	@ARequiresProjectPermission(EProjectPermission.EDIT)
	@Consumes({"application/xml", "text/xml", "application/json"})
	@Produces({"application/xml", "text/xml", "application/json"})
	public ProjectServiceApi.ProjectUpdateResult editProject(@PathParam("project") String projectId,
			@RequestBody ProjectInfo newProjectInfo) throws StorageException {
		// EDIT permission is enforced by the annotation, and the update result from ProjectService
		// is returned as is.
		ProjectService resource = resourceContext.getResource(ProjectService.class);
		return resource.editProject(projectId, newProjectInfo);
	}
}
