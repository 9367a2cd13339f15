package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * This report slide displays the current quality tasks from Melnevo.
 */
@ExportToJavaScript
@ReportSlide(userVisibleName = TasksSlide.DEFAULT_SLIDE_TITLE, previewImageFileName = "tasks-slide.png")
public class TasksSlide extends ReportSlideBase<TasksSlide.TasksSlideParameters, TasksSlide.TasksSlideResult> {

	/** Version used during serialization. */
	private static final long serialVersionUID = 1;

	/** Default title of the slide. */
	static final String DEFAULT_SLIDE_TITLE = "Quality Tasks";

	/**
	 * Returns fresh parameters whose field initializers give the defaults: the default title, only
	 * OPEN tasks, only tasks after the baseline, and no tag filter or comments.
	 */
	@Override
	protected TasksSlideParameters instantiateSlideParameters() {
		return new TasksSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.TASKS;
	}

	/** Parameters class for the TasksSlide */
	@ExportToJavaScript
	public static class TasksSlideParameters extends SlideParametersBase {

		/** Version used during serialization. */
		private static final long serialVersionUID = 1;

		/** The project for which tasks will be shown. */
		@SlideParameter(formattedName = "Project", type = ESlideOptionType.PROJECT)
		@JsonProperty("projectBranchPath")
		@Nullable
		private ProjectBranchPath projectBranchPath;

		/** The title for the slide. */
		@SlideParameter(formattedName = "Title", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle = DEFAULT_SLIDE_TITLE;

		/** The task statuses that should be included. */
		@SlideParameter(formattedName = "Status", type = ESlideOptionType.TASK_STATUSES)
		@JsonProperty("taskStatuses")
		private List<ETaskStatus> taskStatuses = Collections.singletonList(ETaskStatus.OPEN);

		/** The task tags that should be included. */
		@SlideParameter(formattedName = "Tags Filter", type = ESlideOptionType.TASK_TAGS)
		@JsonProperty("taskTags")
		private List<String> taskTags = new ArrayList<>();

		/** The task baseline relation to the task baseline */
		@SlideParameter(formattedName = "Include Tasks", type = ESlideOptionType.MULTISELECT_TASKS)
		@JsonProperty("baselineRelation")
		private List<EBaselineRelation> baselineRelation = Collections.singletonList(EBaselineRelation.AFTER);

		/** Commentaries which will be rendered as a text block on the slide. */
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<SlideComment> comments = new ArrayList<>();

		/* default constructor for deserialization */
		TasksSlideParameters() {
		}

		/** Only use this constructor for testing. */
		@VisibleForTesting
		public TasksSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
				List<ETaskStatus> taskStatuses, List<EBaselineRelation> baselineRelation, List<SlideComment> comments,
				List<String> taskTags) {
			// The lists are stored as given, not copied, so later changes by the caller show up in
			// this slide's parameters.
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.taskStatuses = taskStatuses;
			this.baselineRelation = baselineRelation;
			this.comments = comments;
			this.taskTags = taskTags;
		}

		@Override
		public List<String> getReferencedProjects() {
			// The project is nullable until one is chosen, so an unconfigured slide references no
			// project instead of failing.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			// Only the project or alias is reported; the branch part of the path does not count as
			// a referenced project.
			return Collections.singletonList(projectBranchPath.getProjectOrAlias());
		}

		public List<SlideComment> getComments() {
			return comments;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public List<ETaskStatus> getTaskStatuses() {
			return taskStatuses;
		}

		public List<EBaselineRelation> getBaselineRelation() {
			return baselineRelation;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		/**
		 * Setters let Jackson and the report editor replace values; passing null replaces the
		 * defaults set by the field initializers.
		 */
		public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
			this.projectBranchPath = projectBranchPath;
		}

		public void setSlideTitle(String slideTitle) {
			this.slideTitle = slideTitle;
		}

		/**
		 * The default list holds only OPEN. Replacing it is the only way to change that default,
		 * because that list cannot be modified in place.
		 */
		public void setTaskStatuses(List<ETaskStatus> taskStatuses) {
			this.taskStatuses = taskStatuses;
		}

		public void setBaselineRelation(List<EBaselineRelation> baselineRelation) {
			this.baselineRelation = baselineRelation;
		}

		public List<String> getTaskTags() {
			return taskTags;
		}

		public void setTaskTags(List<String> taskTags) {
			this.taskTags = taskTags;
		}

	}

	/** Render data for the TasksSlide */
	@ExportToJavaScript
	public static class TasksSlideResult extends SlideRenderDataBase {

		/** Version used during serialization. */
		private static final long serialVersionUID = 1;

		/**
		 * These names are shared by the field annotations and the creator parameters, so
		 * serialized and deserialized property names cannot drift apart.
		 */
		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";

		private static final String PROPERTY_SLIDE_COMMENTS = "slideComments";

		private static final String PROPERTY_PROJECT_OR_ALIAS = "projectOrAlias";

		private static final String PROPERTY_TASKS = "tasks";

		/** {@see #getSlideTitle()}. */
		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private String slideTitle;

		/** {@see #getTasks()}. */
		@JsonProperty(PROPERTY_TASKS)
		private List<Task> tasks;

		/** {@see #getProjectOrAlias()}. */
		@JsonProperty(PROPERTY_PROJECT_OR_ALIAS)
		private String projectOrAlias;

		/** {@see #getSlideComments()}. */
		@JsonProperty(PROPERTY_SLIDE_COMMENTS)
		private List<SlideComment> slideComments;

		/** Constructor */
		@JsonCreator
		public TasksSlideResult(@JsonProperty(PROPERTY_SLIDE_TITLE) String slideTitle, @JsonProperty(PROPERTY_TASKS) List<Task> tasks,
				@JsonProperty(PROPERTY_PROJECT_OR_ALIAS) String projectOrAlias,
				@JsonProperty(PROPERTY_SLIDE_COMMENTS) List<SlideComment> slideComments) {
			// Values are stored as given; null lists or title are not replaced with defaults here.
			this.slideTitle = slideTitle;
			this.tasks = tasks;
			this.projectOrAlias = projectOrAlias;
			this.slideComments = slideComments;
		}

		/** {@see #slideComments} */
		public List<SlideComment> getSlideComments() {
			return slideComments;
		}

		/** {@see #slideTitle} */
		public String getSlideTitle() {
			return slideTitle;
		}

		/** {@see #tasks} */
		public List<Task> getTasks() {
			return tasks;
		}

		/**
		 * Returns the alias or the project name for this result.
		 */
		public String getProjectOrAlias() {
			return this.projectOrAlias;
		}

	}

	/** The possible relations to the baseline */
	@ExportToJavaScript
	public enum EBaselineRelation {

		/** Only return tasks created before the baseline. */
		BEFORE("Before baseline"),

		/** Only return tasks created after the baseline. */
		AFTER("After baseline");

		/** Readable name for the enumerator */
		private final String readableName;

		/**
		 * The readable name is fixed per constant and meant for display, so renaming a constant
		 * does not change the text users see.
		 */
		EBaselineRelation(String readableName) {
			this.readableName = readableName;
		}

		/** Returns the readable name given to every enumerator when creating it. This name can be presented to users. */
		public String getReadableName() {
			return readableName;
		}
	}
}
