/*
 * Declares the REST contract for projects: HTTP verbs, sub-paths under the api/projects path set
 * on ProjectService, path and query parameters, permission annotations and OpenAPI documentation.
 * The two list endpoints require no permission because the implementation filters results per
 * user. The single-project endpoints require VIEW, EDIT or DELETE on the {project} path parameter.
 * The include-deleting, include-reanalyzing and force-delete parameters are primitive booleans, so
 * when they are left out of the request they bind as false. Deletion is also marked as a critical
 * service event and accepts and produces any media type. ProjectUpdateResult is the JSON body
 * returned by the update endpoint.
 */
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
import org.solmerio.engine.service.api.authorization.ARequiresNoPermission;
import org.solmerio.engine.service.api.authorization.ARequiresProjectPermission;
import org.solmerio.engine.service.api.logging.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.api.versioning.APublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Project operations. */
@APublicApi(since = EMelnevoVersion.VERSION_5_2_0)
public interface ProjectServiceApi {

	/**
	 * All five operations share this tag, so generated OpenAPI docs group them under one heading.
	 */
	String PROJECT_TAG = "Project";

	/** Get config information for all projects. */
	@GET
	@ARequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get projects", tags = PROJECT_TAG, description = "Returns a list of all projects.")
	List<ProjectInfo> getAllProjects(
			@QueryParam("include-deleting") @Parameter(description = "Whether to include projects marked as deleted or not.") boolean includeDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include reanalyzing projects or not.") boolean includeReanalyzing)
			throws StorageException;

	/** Get list of all project aliases. */
	@GET
	@Path("/aliases")
	@ARequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get project aliases", tags = PROJECT_TAG, description = "Returns a list of all project aliases.")
	String[] getAllProjectAliases(@QueryParam("include-deleting") @Parameter(description = "Whether to include projects marked as deleted or not.") boolean includeDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include reanalyzing projects or not.") boolean includeReanalyzing)
			throws StorageException;

	/** Get information for a project. */
	@GET
	@Path("/{project}")
	@ARequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get project", tags = PROJECT_TAG, description = "Returns details on a project.")
	ProjectInfo getProject(@PathParam("project") String projectId) throws StorageException;

	/** Edit a project. */
	@PUT
	@Path("/{project}")
	@ARequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Update project", tags = PROJECT_TAG, description = "Updates an existing project.", responses = {
			@ApiResponse(responseCode = "400", description = "Invalid alias supplied or resource ID does not match supplied ProjectInfo")
	})
	ProjectUpdateResult editProject(@PathParam("project") String projectId, @RequestBody ProjectInfo newProjectInfo)
			throws StorageException;

	/** Delete a project. */
	@DELETE
	@Path("/{project}")
	@Operation(summary = "Delete project", tags = PROJECT_TAG, description = "Deletes a project.")
	@ARequiresProjectPermission(EProjectPermission.DELETE)
	@AMelnevoServiceCriticalEvent(value = "Project deletion event")
	@Consumes({ "*/*" })
	@Produces({ "*/*" })
	void deleteProject(@PathParam("project") String projectId,
					   @Parameter(description = "Whether to force project deletion regardless of current deletion or re-analysis state.") @QueryParam("force-delete") boolean forceDelete)
			throws StorageException;

	/** Results from an update on a project */
	@ExportToJavaScript
	class ProjectUpdateResult {

		/**
		 * Whether a reanalysis is required or not. True if a reanalysis is required, false otherwise.
		 *
		 * This is a legacy API field that is by now always true.
		 */
		@JsonProperty("reAnalysisIsRequired")
		private boolean reAnalysisIsRequired;

		/**
		 * Message containing information about the result of the update operation
		 * (e.g. any critical / non critical deviations from the expected outcome, that happened).
		 */
		@JsonProperty("message")
		private String message;

		/** Constructor */
		public ProjectUpdateResult(String message, boolean reAnalysisIsRequired) {
			// No getters are declared, so these private fields reach clients only through their
			// JsonProperty names during JSON serialization. ProjectService.editProject always
			// passes true for the flag.
			this.reAnalysisIsRequired = reAnalysisIsRequired;
			// ProjectService.editProject always passes "success" as the message.
			this.message = message;
		}
	}
}
