/*
 * Declares the assessment-trend slide type, keyed to EReportSlide.ASSESSMENT_TREND, whose render
 * result reuses the metric trend chart's result class. instantiateSlideParameters gives the base
 * class a parameter object that starts from the field defaults below. The nested parameter class
 * holds the user's project, branch and path, title, assessment, ratio flag and comments, and
 * reports the one project it depends on through getReferencedProjects.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Renders a metric trend chart across multiple commits for the selected
 * assessment metric (e.g. "Maintainability")
 */
@ExportToJavaScript
@ReportSlide(userVisibleName = "Assessment Trend Chart", previewImageFileName = "assessment-trend-chart-slide.png")
public class AssessmentTrendChartSlide extends
                                       ReportSlideBase<AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters, MetricTrendChartSlide.TrendChartSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Jackson uses this no-argument constructor to create the slide when reading JSON.
	 */
	@JsonCreator
	public AssessmentTrendChartSlide() {
		super();
	}

	/**
	 * Links this class to its enum entry, and that constant names this class and its parameter
	 * class.
	 */
	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.ASSESSMENT_TREND;
	}

	@Override
	protected AssessmentTrendChartSlideParameters instantiateSlideParameters() {
		return new AssessmentTrendChartSlideParameters();
	}

	/** User input slide properties. */
	@ExportToJavaScript
	public static class AssessmentTrendChartSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * Stays null after the no-argument constructor, and getReferencedProjects then reports no
		 * projects.
		 */
		@SlideParameter(type = ESlideOptionType.PROJECT_BRANCH_PATH, formattedName = "Project, Branch & Path")
		@JsonProperty("projectBranchPath")
		private ProjectBranchPath projectBranchPath;

		@SlideParameter(type = ESlideOptionType.STRING, formattedName = "Title")
		@JsonProperty("slideTitle")
		private String slideTitle = "Assessment Trend Chart";

		/**
		 * Starts null until a metric is chosen from the ASSESSMENT_METRIC input.
		 */
		@SlideParameter(type = ESlideOptionType.ASSESSMENT_METRIC, formattedName = "Metric")
		@JsonProperty("assessmentName")
		private String assessmentName;

		@SlideParameter(type = ESlideOptionType.BOOLEAN, formattedName = "Show ratios")
		@JsonProperty("showRatios")
		private boolean showRatios;

		@SlideParameter(type = ESlideOptionType.COMMENTS, inputHint = "Markdown supported", formattedName = "Comments")
		private List<SlideComment> comments = new ArrayList<>();

		/** Needed by json-unmarshaller */
		/* package */ AssessmentTrendChartSlideParameters() {
			// This constructor is needed by json-unmarshaller
		}

		/**
		 * Stores each argument as given, replacing the defaults, so a null title or comments list
		 * stays null.
		 */
		public AssessmentTrendChartSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
				String assessmentName, boolean showRatios, List<SlideComment> comments) {
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.assessmentName = assessmentName;
			this.showRatios = showRatios;
			this.comments = comments;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		@Override
		public List<String> getReferencedProjects() {
			// With no project, branch and path chosen yet, the slide depends on no project.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			// Exactly one entry, the project or alias of the chosen path; for example, a path in
			// project "foo" yields ["foo"].
			return Collections.singletonList(projectBranchPath.getProjectOrAlias());
		}

		public String getAssessmentName() {
			return assessmentName;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<SlideComment> getComments() {
			return comments;
		}
	}
}
