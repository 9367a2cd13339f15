/*
 * Serves task slides: the GET endpoint returns a default TasksSlide, and the POST endpoint renders
 * a result. Rendering resolves the requested project alias, checks VIEW permission by hand, loads
 * every task of that project, then keeps those whose status was requested and whose last status
 * update lies on the requested side of the report baseline.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.ReportProfile;
import com.melnevo.index.quality_report.slides.TasksSlide;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskUtils;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.ARequiresNoPermission;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Shares the api/slides/ prefix with the other slide services.
 */
@Path("api/slides/")
public class TasksSlideService extends ApiBase {

	/**
	 * Returns default {@link TasksSlide}
	 */
	@GET
	@Path("tasks-slide")
	@Operation(summary = "Returns a Tasks slide with default settings", tags = {"reporting", "slides"})
	@ARequiresNoPermission
	public TasksSlide getTasksSlide() {
		// Default settings only; no project data is read.
		return new TasksSlide();
	}

	/**
	 * Get a Tasks slide result based on the passed parameters
	 */
	@POST
	@Path("tasks-slide")
	@Operation(summary = "Returns a TasksSlideResult object for the given slide", tags = {"reporting", "slides"})
	@ARequiresNoPermission(description = SlideUtils.SLIDE_SERVICES_REQUIRE_NO_PERMISSIONS_TOP_LEVEL)
	public TasksSlide.TasksSlideResult createTaskSlideResultForSlide(SlideRenderRequestContent<TasksSlide.TasksSlideParameters> requestContent)
			throws StorageException, UnauthorizedException {
		// The endpoint's annotation requires no permission because the project check happens
		// inside loadRenderData.
		return loadRenderData(requestContent);
	}

	/**
	 * Load all tasks with the given status found in the arguments and return the content for the final task slide
	 * result
	 */
	private TasksSlide.TasksSlideResult loadRenderData(SlideRenderRequestContent<TasksSlide.TasksSlideParameters> renderRequest)
			throws StorageException, UnauthorizedException {
		// The alias is resolved to the project id first, so the permission check and storage
		// access see the same id whether an alias or an id was sent.
		String project =
				IndexUtils.openProjectIndex(getServiceInfo().getRootStorageSystemProvider())
						  .resolveAlias(renderRequest.getParameters().getProjectBranchPath().getProjectOrAlias());
		// The only access check on the POST path; it runs before any task is read.
		getPermissions().checkProjectPermission(project, EProjectPermission.VIEW);
		TaskIndex taskIndex = getProjectStorageSystem(project).openProjectIndex(TaskIndex.class, null);
		// Takes the task values of all index entries and drops their keys.
		List<Task> tasks = taskIndex.getAllEntries().getSecondList();

		List<ETaskStatus> requestedStatuses = renderRequest.getParameters().getTaskStatuses();

		// Statuses are put into a set, so duplicates have no effect; a null status list fails when
		// the set is built.
		tasks = TaskUtils.filterTasksByStatus(tasks, new HashSet<>(requestedStatuses));
		// Tasks are compared with the report's baseline timestamp, not its end timestamp.
		tasks = filterTasksByBaselineRelation(tasks,
				renderRequest.getParameters().getBaselineRelation(),
				renderRequest.getReportProfile().getBaselineWithType().getTimestamp());

		// The third argument is the project or alias exactly as requested, not the resolved
		// project id.
		return new TasksSlide.TasksSlideResult(renderRequest.getParameters().getSlideTitle(), tasks,
				renderRequest.getParameters().getProjectBranchPath().getProjectOrAlias());
	}

	private static List<Task> filterTasksByBaselineRelation(List<Task> tasks,
														   ReportProfile.EBaselineRelation baselineRelation,
														   long reportTimestamp) {
		// A missing relation yields no tasks at all rather than all of them.
		if (baselineRelation == null) {
			return Collections.emptyList();
		}

		switch (baselineRelation) {
			// Tasks updated exactly at the timestamp count as AFTER: with a timestamp of 1000, a
			// task updated at 1000 is kept here and dropped by BEFORE.
			case AFTER:
				return tasks.stream().filter(task -> task.getLastStatusUpdate() >= reportTimestamp)
							.collect(Collectors.toList());
			case BEFORE:
				return tasks.stream().filter(task -> task.getLastStatusUpdate() < reportTimestamp)
							.collect(Collectors.toList());
			// Any other relation keeps the status-filtered list unchanged.
			default:
				return tasks;
		}
	}
}
