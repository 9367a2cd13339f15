/*
 * Serves task endpoints under p/{project}/tasks and passes every call on to TaskService, holding
 * no task logic of its own. Reads need the project VIEW permission and writes need EDIT_TASKS.
 * Each method fetches a TaskService from the JAX-RS resource context and chooses which of its
 * methods to call from a query or path value.
 */
package com.melnevo.service.tasks;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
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

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Hidden keeps these endpoints out of the generated OpenAPI documentation.
 */
@Hidden
@Path("p/{project}/tasks")
public class LegacyTaskService extends ApiBase {

	/**
	 * Injected by the JAX-RS runtime, and getResource returns TaskService instances that the
	 * runtime has created and injected.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Returns the task by its given id. */
	@GET
	@Path("/{id}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public TaskService.TaskWithDetailedFindings getTask(
			@Parameter(description = "ID of the requested task") @PathParam(value = "id") String taskId)
			throws StorageException {
		TaskService resource = resourceContext.getResource(TaskService.class);
		return resource.getTask(taskId);
	}

	/**
	 * Returns a (potentially paged) list of all tasks that conform to the filter and sorting options provided as query
	 * parameters.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Object getTasks(@BeanParam TaskServiceQueryOptions params, @QueryParam("with-count") boolean withCount)
			throws StorageException {
		TaskService resource = resourceContext.getResource(TaskService.class);

		// A missing with-count parameter binds to false, so the plain resolved task list is
		// returned unless the caller asks for the count; the Object return type lets both result
		// shapes through.
		if (withCount) {
			return resource.getTasksWithCount(params);
		} else {
			return resource.getResolvedTasks(params);
		}
	}

	/**
	 * Creates a new or updates an existing task with the passed ID. The parameters of new or updated task must be
	 * provided as body.
	 */
	@PUT
	@Path("/{id}")
	@RequiresProjectPermission(EProjectPermission.EDIT_TASKS)
	@Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response putTask(
			@Parameter(description = "ID of the task to create/update") @PathParam(value = "id") int taskId,
			@RequestBody Task task, @QueryParam(value = "keep-findings") boolean shouldKeepFindings)
			throws StorageException {
		TaskService resource = resourceContext.getResource(TaskService.class);
		// An id of 0 means create, so the task goes to postTask and keep-findings is ignored; any
		// other id updates that task through putTask.
		if (taskId == 0) {
			resource.postTask(task);
		} else {
			resource.putTask(taskId, shouldKeepFindings, task);
		}
		// The reply is a generic success result, not the stored task.
		return SolmeRioServiceBase.createSuccessResult().convertToResponse();
	}

}
