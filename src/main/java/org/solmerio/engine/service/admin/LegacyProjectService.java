/*
 * Keeps the old /projects URLs working by passing each call on to ProjectService. Each method
 * takes a ProjectService instance from the JAX-RS ResourceContext and forwards its arguments. Some
 * methods reshape the result on the way. The resource is hidden from the generated API
 * documentation, and each method carries its own permission annotation rather than inheriting one
 * from the delegate.
 */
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.logging.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Legacy Project service that is offered under the legacy URL for backwards compatibility.
 */
@Path("/projects")
@Hidden
public class LegacyProjectService extends ApiBase {

	/** Used to obtain the {@link ProjectService} resource. */
	@Context
	private ResourceContext resourceContext;


	/** Legacy variant of {@link ProjectService#getAllProjects(boolean, boolean)} */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Object getAllProjects(
			@QueryParam("include-deleting") boolean includeDeleting,
			@QueryParam("include-reanalyzing") boolean includeReanalyzing,
			@QueryParam("detail") @DefaultValue("false") boolean detail)
			throws StorageException {

		// Taking the instance from ResourceContext instead of calling new lets the runtime inject
		// ProjectService's own context fields. A missing include-deleting or include-reanalyzing
		// query parameter binds to false.
		ProjectService resource = resourceContext.getResource(ProjectService.class);

		// Detail defaults to false, so a bare legacy request gets only project aliases. Full
		// project objects come back only when detail=true is passed.
		if (detail) {
			return resource.getAllProjects(includeDeleting, includeReanalyzing);
		}

		return resource.getAllProjectAliases(includeDeleting, includeReanalyzing);
	}

	/** Legacy variant of {@link ProjectService#getProject(String)} */
	@GET
	@Path("/{projectId}")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	@RequiresNoPermission
	public Object getProject(@PathParam("projectId") String projectId, @QueryParam("exists") boolean exists)
			throws StorageException, ServiceException {

		ProjectService resource = resourceContext.getResource(ProjectService.class);
		// With exists=true the answer is only a Boolean. It is returned before any permission
		// check, which matches the method's RequiresNoPermission annotation.
		if (exists) {
			return resource.getProject(projectId) != null;
		}

		// The annotation demands no permission, so read access in the project is checked
		// explicitly before the full project is loaded and returned.
		getPermissions().checkReadInProject(projectId);
		// As the exists branch shows, getProject can yield null, and that null is returned as is
		// for an unknown id.
		return resource.getProject(projectId);
	}

	/** Legacy variant of {@link ProjectService#deleteProject(String, boolean, boolean)} */
	@DELETE
	@Path("/{project}")
	@RequiresProjectPermission(EProjectPermission.DELETE)
	@MelnevoServiceCriticalEvent("Project deletion event")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response deleteProject(@PathParam("project") String projectId,
			@QueryParam("force-delete") boolean forceDelete,
			@QueryParam("delete-all-assignments") boolean deleteAllAssignments)
			throws StorageException, UnauthorizedException {

		ProjectService resource = resourceContext.getResource(ProjectService.class);
		// Deletion follows the delegate's rules for the force and assignment flags. Any failure
		// surfaces as a thrown exception, not as a different response.
		resource.deleteProject(projectId, forceDelete, deleteAllAssignments);
		// Whatever ProjectService does, the legacy caller gets the generic success result
		// converted to a JAX-RS Response.
		return SolmeRioServiceBase.createSuccessResult().convertToResponse();
	}

	/** Legacy variant of {@link ProjectService#editProject(String, ProjectInfo)} */
	@PUT
	@Path("/{project}")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public ProjectServiceApi.ProjectUpdateResult editProject(
			@PathParam("project") String projectId,
			@RequestBody ProjectInfo newProjectInfo)
			throws StorageException {

		// The new ProjectService's update result is returned unchanged, so legacy PUT callers see
		// the same result type as the current API.
		ProjectService resource = resourceContext.getResource(ProjectService.class);
		return resource.editProject(projectId, newProjectInfo);
	}
}
