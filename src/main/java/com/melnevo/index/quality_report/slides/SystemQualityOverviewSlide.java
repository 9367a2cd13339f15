/*
 * Describes the system quality overview slide as three cooperating types. The parameter class
 * holds the user's choices: data source, title, metric names, include options and comments. Its
 * field defaults make a default-built or partly deserialized object usable. The result class
 * carries the title, group assessments, comments and options that are sent to render the slide.
 * The slide class itself only reports its slide type and creates default parameters, and its
 * generic arguments bind it to these parameter and result types. The enum lists the extra columns
 * the metric tables may show.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.service.metrics.assessment.GroupAssessment;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Slide & Slide renderable for {@link EReportSlide#SYSTEM_QUALITY_OVERVIEW}.
 */
@ExportToJavaScript
@ReportSlide(userVisibleName = "System Quality Overview", previewImageFileName = "system-quality-overview-slide.png")
public class SystemQualityOverviewSlide
		extends ReportSlideBase<SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters, SystemQualityOverviewSlide.SystemQualityOverviewSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Public so that the parameter default and code outside this class share one title string.
	 */
	public static final String DEFAULT_SLIDE_TITLE = "System Quality Overview";

	/**
	 * The returned object carries all field defaults: an empty ProjectBranchPath, the default
	 * title and empty lists.
	 */
	@Override
	protected SystemQualityOverviewSlideParameters instantiateSlideParameters() {
		return new SystemQualityOverviewSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.SYSTEM_QUALITY_OVERVIEW;
	}

	/**
	 * <p>
	 * Slide parameters.
	 * </p>
	 */
	@ExportToJavaScript
	public static class SystemQualityOverviewSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/** Data source for the rendered assessment. */
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		@JsonProperty("projectBranchPath")
		private ProjectBranchPath projectBranchPath = new ProjectBranchPath("", "", "");

		/**
		 * Custom title; defaults to
		 * {@link com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide#DEFAULT_SLIDE_TITLE}.
		 */
		@SlideParameter(formattedName = "Title", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle = DEFAULT_SLIDE_TITLE;

		/** List of metric names from the selected {@link #projectBranchPath} to be rendered. */
		@SlideParameter(formattedName = "Metric(s)", inputHint = "Maximum six in one column", type = ESlideOptionType.THRESHOLD_PROFILE_METRIC)
		@JsonProperty("metricNames")
		private List<String> metricNames = Collections.emptyList();

		/** List of report slide options to enable. */
		@SlideParameter(formattedName = "Include", inputHint = "Select options", type = ESlideOptionType.MULTISELECT_SYSTEM_QUALITY_OVERVIEW)
		@JsonProperty("includeOptions")
		private List<ESystemQualityOverviewSlideOption> includeOptions = new ArrayList<>();

		/** Optional comments. */
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<SlideComment> comments = new ArrayList<>();

		/** Getter needed for serialization. */
		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		/** Getter needed for serialization. */
		public List<SlideComment> getComments() {
			return comments;
		}

		/** Getter needed for serialization. */
		public String getSlideTitle() {
			return slideTitle;
		}

		/** Getter needed for serialization. */
		public List<String> getMetricNames() {
			return metricNames;
		}

		public List<ESystemQualityOverviewSlideOption> getIncludeOptions() {
			return includeOptions;
		}

		/** Needed for serialization. */
		@SuppressWarnings("unused")
		SystemQualityOverviewSlideParameters() {
			// Needed for serialization
		}

		/** Explicit constructor for testing. */
		@VisibleForTesting
		public SystemQualityOverviewSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
				List<String> metricNames, List<ESystemQualityOverviewSlideOption> includeOptions, List<SlideComment> comments) {
			// The lists are stored as passed, without copying or null checks, so the caller and
			// this object share the same list instances.
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.metricNames = metricNames;
			this.includeOptions = includeOptions;
			this.comments = comments;
		}

		@Override
		public List<String> getReferencedProjects() {
			// A null path only arises when it was set that way through the constructor or JSON,
			// because the field default is a ProjectBranchPath of empty strings. With that default
			// the result is a one-element list holding an empty string, not an empty list.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectOrAlias());
		}
	}

	/**
	 * <p>
	 * Slide render result.
	 * </p>
	 */
	@ExportToJavaScript
	public static class SystemQualityOverviewSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * Each name is used both on its field and on the matching creator parameter, so the JSON
		 * names for reading and writing stay the same.
		 */
		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";
		private static final String PROPERTY_ASSESSMENTS = "assessments";
		private static final String PROPERTY_SLIDE_COMMENTS = "slideComments";
		private static final String PROPERTY_INCLUDE_OPTIONS = "includeOptions";

		/** Title of the report slide. */
		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private String slideTitle;

		/** Assessment result. */
		@JsonProperty(PROPERTY_ASSESSMENTS)
		private List<GroupAssessment> assessments;

		/** Slide comments. */
		@JsonProperty(PROPERTY_SLIDE_COMMENTS)
		private List<SlideComment> slideComments;

		/** Slide options. */
		@JsonProperty(PROPERTY_INCLUDE_OPTIONS)
		private List<ESystemQualityOverviewSlideOption> includeOptions = new ArrayList<>();

		/** Needed for serialization. */
		@JsonCreator
		public SystemQualityOverviewSlideResult(@JsonProperty(PROPERTY_SLIDE_TITLE) String slideTitle,
				@JsonProperty(PROPERTY_ASSESSMENTS) List<GroupAssessment> assessments,
				@JsonProperty(PROPERTY_SLIDE_COMMENTS) List<SlideComment> slideComments,
				@JsonProperty(PROPERTY_INCLUDE_OPTIONS) List<ESystemQualityOverviewSlideOption> includeOptions) {
			// The constructor overwrites the initial empty includeOptions list, so the field is
			// null when the JSON omits the property or the caller passes null.
			this.slideTitle = slideTitle;
			this.assessments = assessments;
			this.slideComments = slideComments;
			this.includeOptions = includeOptions;
		}

		/** Getter needed for serialization. */
		public List<SlideComment> getSlideComments() {
			return slideComments;
		}

		/** Getter needed for serialization. */
		public String getSlideTitle() {
			return slideTitle;
		}

		/** Getter needed for serialization. */
		public List<GroupAssessment> getAssessments() {
			return assessments;
		}

		public List<ESystemQualityOverviewSlideOption> getIncludeOptions() {
			return includeOptions;
		}
	}


	/**
	 * Rendering options for the metric tables.
	 */
	@ExportToJavaScript
	public enum ESystemQualityOverviewSlideOption {

		/**
		 * Each constant carries its own display label. The label is kept separate from the
		 * constant name and is read through getReadableName.
		 */
		INCLUDE_METRIC_VALUES("Metric values"),

		INCLUDE_TREND_DELTA("Trend delta");

		private final String readableName;

		ESystemQualityOverviewSlideOption(String readableName) {
			this.readableName = readableName;
		}

		/** Getter needed for serialization. */
		public String getReadableName() {
			return readableName;
		}
	}
}
