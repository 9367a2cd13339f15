/*
 * Serves the tasks slide: a GET returns a default slide definition, and a POST returns the
 * project's tasks narrowed by the request. Tasks are read from the project's task index and
 * filtered in turn by last status update relative to the report baseline, by requested status, and
 * by requested tags. The result is packed with the title, project name or alias, and comments.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.TasksSlide;
import com.melnevo.index.quality_report.slides.TasksSlide.EBaselineRelation;
import com.melnevo.index.quality_report.slides.TasksSlide.TasksSlideParameters;
import com.melnevo.index.quality_report.slides.TasksSlide.TasksSlideResult;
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

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;

@Path("api/slides/")
public class TasksSlideService extends SlideServiceBase {

	@GET
	@Path("tasks-slide")
	@Operation(summary = "Returns a tasks slide with default settings", tags = {"Reporting", "Slides"})
	@RequiresNoPermission
	public TasksSlide getTasksSlide() {
		return new TasksSlide();
	}

	@POST
	@Path("tasks-slide")
	@Operation(summary = "Returns rendering data for tasks slide based on request parameters", tags = {"Reporting", "Slides"})
	@RequiresNoPermission(description = "This service has to access data of potentially multiple projects that are " +
			"part of this report. Therefore, permissions for specific projects have to be checked manually")
	public TasksSlideResult createTaskSlideResultForSlide(SlideRenderRequestContent<TasksSlideParameters> requestContent) throws StorageException, UnauthorizedException, BadRequestException {
		return loadRenderData(requestContent);
	}

	private TasksSlide.TasksSlideResult loadRenderData(SlideRenderRequestContent<TasksSlide.TasksSlideParameters> renderRequest) throws StorageException, UnauthorizedException, BadRequestException {
		IStorageInfo projectAwareStorageInfo = resolveProjectAndReturnLocalStorageInfo(renderRequest.getParameters().getProjectBranchPath());

		TaskIndex taskIndex = projectAwareStorageInfo.getProjectStorageSystem().<TaskIndex>openProjectIndex(TaskIndex.class, null);

		// Starts from every entry in the index, taking the task objects from the second list of
		// the returned entries.
		List<Task> tasks = taskIndex.getAllEntries().getSecondList();
		// Uses the report profile's baseline timestamp, not its end timestamp.
		tasks = filterTasksByBaselineRelation(tasks, renderRequest.getParameters().getBaselineRelation(), renderRequest.getReportProfile().getBaselineWithType().getTimestamp());
		List<ETaskStatus> requestedStatuses = renderRequest.getParameters().getTaskStatuses();
		tasks = TaskUtils.filterTasksByStatus(tasks, new HashSet<>(requestedStatuses));
		// A task stays only if it carries every requested tag; an empty tag list keeps all tasks,
		// since containsAll of an empty collection is true.
		tasks = tasks.stream().filter(task -> task.getTags().containsAll(renderRequest.getParameters().getTaskTags())).collect(Collectors.toList());
		return new TasksSlide.TasksSlideResult(renderRequest.getParameters().getSlideTitle(), tasks, renderRequest.getParameters().getProjectBranchPath().getProjectOrAlias(), renderRequest.getParameters().getComments());
	}

	/**
	 * Filters by when a task's status last changed: AFTER keeps updates at or after the baseline,
	 * and BEFORE keeps those strictly before it.
	 */
	private static List<Task> filterTasksByBaselineRelation(List<Task> tasks, List<EBaselineRelation> baselineRelation, long reportTimestamp) throws BadRequestException {
		// No relation selected yields no tasks, while a list as long as the enum's value set
		// returns the input list unfiltered.
		if (baselineRelation.isEmpty()) {
			return Collections.emptyList();
		} else if (baselineRelation.size() == EBaselineRelation.values().length) {
			return tasks;
		}
		// Otherwise only the first listed relation decides; [BEFORE] with baseline 1000 keeps a
		// task updated at 999 and drops one updated at 1000.
		switch (baselineRelation.get(0)) {
			case AFTER:
				return tasks.stream().filter(task -> task.getLastStatusUpdate() >= reportTimestamp).collect(Collectors.toList());
			case BEFORE:
				return tasks.stream().filter(task -> task.getLastStatusUpdate() < reportTimestamp).collect(Collectors.toList());
			default:
				throw new BadRequestException("Required baseline relation does not exist");
		}
	}
}
