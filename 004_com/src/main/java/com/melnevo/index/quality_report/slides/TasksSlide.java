package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportProfile;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Shows a list of tasks of a Melnevo Project
 */
@ExportToJavaScript
@ReportSlide(userVisibleName = "Quality Tasks", previewImageFileName = "tasks-slide.png")
public class TasksSlide extends ReportSlideBase<TasksSlide.TasksSlideParameters, TasksSlide.TasksSlideResult> {

	@Override
	protected TasksSlideParameters instantiateSlideParameters() {
		return new TasksSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.TASKS;
	}

	/**
	 * Configuration for the slide contents
	 */
	@ExportToJavaScript
	public static class TasksSlideParameters extends SlideParametersBase {

		/**
		 * The project to extract the tasks from
		 */
		@ASlideParameter(formattedName = "Project", type = ESlideOptionType.PROJECT)
		@JsonProperty("projectBranchPath")
		@Nullable
		private ProjectBranchPath projectBranchPath;

		/**
		 * The title of the slide
		 */
		@ASlideParameter(formattedName = "Title", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle = "Quality Tasks";

		/**
		 * The statuses to query tasks for
		 */
		@ASlideParameter(formattedName = "Status", type = ESlideOptionType.TASK_STATUSES)
		@JsonProperty("taskStatuses")
		private List<ETaskStatus> taskStatuses = Arrays.asList(ETaskStatus.OPEN);

		/**
		 * The baseline relation used to determine whether a task will be included in
		 * this slide or not.
		 */
		@ASlideParameter(formattedName = "Include Tasks", type = ESlideOptionType.BASELINE_RELATION)
		@JsonProperty("baselineRelation")
		@Nullable
		private ReportProfile.EBaselineRelation baselineRelation = ReportProfile.EBaselineRelation.AFTER;

		/**
		 * Creates parameters with the default values.
		 */
		TasksSlideParameters() {
			// This keeps the field defaults: no project, the title "Quality Tasks", only OPEN
			// tasks, and the relation AFTER.
			super();
		}

		/**
		 * Jackson passes null for any property missing from the JSON. That null overwrites the
		 * field default, so a missing "slideTitle" gives a null title, not "Quality Tasks".
		 */
		@JsonCreator
		public TasksSlideParameters(@JsonProperty("projectBranchPath") ProjectBranchPath projectBranchPath,
				@JsonProperty("slideTitle") String slideTitle,
				@JsonProperty("taskStatuses") List<ETaskStatus> taskStatuses,
				@JsonProperty("baselineRelation") ReportProfile.EBaselineRelation baselineRelation) {
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.taskStatuses = taskStatuses;
			this.baselineRelation = baselineRelation;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		/**
		 * The default list comes from Arrays.asList and is fixed-size. Lists passed to the creator
		 * or the setter are stored as given.
		 */
		public List<ETaskStatus> getTaskStatuses() {
			return taskStatuses;
		}

		public ReportProfile.EBaselineRelation getBaselineRelation() {
			return baselineRelation;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		/**
		 * The setters do no null checks; projectBranchPath and baselineRelation are marked
		 * nullable.
		 */
		public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
			this.projectBranchPath = projectBranchPath;
		}

		public void setSlideTitle(String slideTitle) {
			this.slideTitle = slideTitle;
		}

		public void setTaskStatuses(List<ETaskStatus> taskStatuses) {
			this.taskStatuses = taskStatuses;
		}

		public void setBaselineRelation(ReportProfile.EBaselineRelation baselineRelation) {
			this.baselineRelation = baselineRelation;
		}
	}

	/**
	 * The data to render the tasks slide
	 */
	@ExportToJavaScript
	public static class TasksSlideResult extends SlideRenderDataBase {

		/** See {@link TasksSlideParameters#slideTitle} */
		@JsonProperty("slideTitle")
		private String slideTitle;
		/** Tasks fetched from Melnevo */
		@JsonProperty("tasks")
		private List<Task> tasks;
		/**
		 * The identifier with which the tasks were requested. This can either be the
		 * project ID or an alias.
		 */
		@JsonProperty("projectOrAlias")
		private String projectOrAlias;

		/**
		 * The result stores the given values and the task list as they are; projectOrAlias is the
		 * identifier the tasks were requested with.
		 */
		@JsonCreator
		public TasksSlideResult(@JsonProperty("slideTitle") String slideTitle,
				@JsonProperty("tasks") List<Task> tasks, @JsonProperty("projectOrAlias") String projectOrAlias) {
			this.slideTitle = slideTitle;
			this.tasks = tasks;
			this.projectOrAlias = projectOrAlias;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<Task> getTasks() {
			return tasks;
		}

		public String getProjectOrAlias() {
			return projectOrAlias;
		}
	}
}
