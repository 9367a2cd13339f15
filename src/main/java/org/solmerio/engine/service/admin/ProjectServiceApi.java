package org.solmerio.engine.service.admin;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.logging.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Service api for managing projects.
 */
@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
public interface ProjectServiceApi {

	/**
	 * Returns all projects for a given service user.
	 * 
	 * @param includeDeleting
	 *            whether projects that are marked as deleting should be included or not
	 * @param includeReanalyzing
	 *            whether projects that are marked as reanalyzing should be included or not
	 * @return List of the visible projects for the given user.
	 */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get projects", tags = { "Project" }, description = "Returns a list of all projects.")
	List<ProjectInfo> getAllProjects(
			@QueryParam("include-deleting") @Parameter(description = "Whether to include projects marked as deleted or not.") boolean includeDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include reanalyzing projects or not.") boolean includeReanalyzing)
					throws StorageException;

	/**
	 * Returns all project aliases for a given service user.
	 * 
	 * @param includeDeleting
	 *            whether projects that are marked as deleting should be included or not
	 * @param includeReanalyzing
	 *            whether projects that are marked as reanalyzing should be included or not
	 * @return List of the visible project aliases for the given user.
	 */
	@GET
	@Path("/aliases")
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get project aliases", tags = { "Project" }, description = "Returns a list of all project aliases.")
	String[] getAllProjectAliases(
			@QueryParam("include-deleting") @Parameter(description = "Whether to include projects marked as deleted or not.") boolean includeDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include reanalyzing projects or not.") boolean includeReanalyzing)
					throws StorageException;

	/**
	 * Queries a project by its ID.
	 * 
	 * @param id
	 *            ID of the project
	 * @return The project info
	 */
	@GET
	@Path("/{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get project", tags = { "Project" }, description = "Returns details on a project.")
	ProjectInfo getProject(@PathParam("project") String id) throws StorageException;

	/**
	 * Updates project details (name, alias; the project id may not change).
	 *
	 * @param id
	 *            the id of the project to handle.
	 * @param updatedProjectInfo
	 *            the project info object to set.
	 */
	@PUT
	@Path("/{project}")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Update project", tags = { "Project" }, description = "Updates an existing project.", responses = {
			@ApiResponse(responseCode = "400", description = "Invalid alias supplied or resource ID does not match supplied ProjectInfo") })
	ProjectUpdateResult editProject(@PathParam("project") String id, @RequestBody ProjectInfo updatedProjectInfo)
			throws StorageException;

	/**
	 * Deletes a project, optionally including all role assignments.
	 *
	 * @param id
	 *            the id of the project to handle.
	 */
	@DELETE
	@Path("/{project}")
	@Operation(summary = "Delete project", tags = { "Project" }, description = "Deletes a project.")
	@RequiresProjectPermission(EProjectPermission.DELETE)
	@MelnevoServiceCriticalEvent("Project deletion event")
	@Consumes("*/*")
	@Produces("*/*")
	void deleteProject(@PathParam("project") String id,
			@Parameter(description = "Whether to force project deletion regardless of current deletion or re-analysis state.") @QueryParam("force-delete") boolean forceDelete,
			@Parameter(description = "Whether all current role assignments should be deleted. "
					+ "Otherwise these can be reimported if a project with the same id or alias is created.") @QueryParam("delete-all-assignments") boolean deleteAllAssignments)
			throws StorageException, UnauthorizedException;

	/** Container class for the result of editing a project. */
	@ExportToJavaScript
	class ProjectUpdateResult {
		/** If true, this project needs to be reanalyzed. */
		@JsonProperty("reAnalysisIsRequired")
		private boolean reAnalysisIsRequired;

		/** Human-readable message describing the result of the update operation. */
		@JsonProperty("message")
		private String message;

		/** Constructor */
		public ProjectUpdateResult(String message, boolean reAnalysisIsRequired) {
			// The constructor takes the message first, but the fields are stored in the opposite
			// order. Take care with the argument order at call sites.
			this.reAnalysisIsRequired = reAnalysisIsRequired;
			this.message = message;
		}
	}

}
