package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.metrics.assessment.MetricAssessment;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Renders one or more available metrics at both the startAt and endAt commit of the
 * report interval in a bar graph. All selected metrics are rendered for the selected
 * {@link MetricBarChartSlideParameters#projectBranchPath}.
 */
@ExportToJavaScript
@ReportSlide(userVisibleName = "Metric Bar Chart", previewImageFileName = "metric-bar-chart-slide.png")
public class MetricBarChartSlide
		extends
		ReportSlideBase<MetricBarChartSlide.MetricBarChartSlideParameters, MetricBarChartSlide.MetricBarChartSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Jackson creates bar chart slides through this no-argument constructor.
	 */
	@JsonCreator
	public MetricBarChartSlide() {
		super();
	}

	@Override
	protected MetricBarChartSlideParameters instantiateSlideParameters() {
		return new MetricBarChartSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		// Bar chart slides are registered under the METRIC_ASSESSMENT type, not a bar chart name.
		return EReportSlide.METRIC_ASSESSMENT;
	}

	/** User input slide properties. */
	@ExportToJavaScript
	public static class MetricBarChartSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/** Project, branch and path information to calculate metric assessment on */
		@SlideParameter(type = ESlideOptionType.PROJECT_BRANCH_PATH, formattedName = "Project, Branch & Path")
		private ProjectBranchPath projectBranchPath;

		@SlideParameter(type = ESlideOptionType.STRING, formattedName = "Title")
		private String slideTitle = "System Size Overview";

		/**
		 * The hint asks for one or two metrics, but the list type itself does not limit the count.
		 */
		@SlideParameter(type = ESlideOptionType.NUMERIC_OR_ASSESSMENT_METRIC,
				inputHint = "Select one or two",
				formattedName = "Metric(s)")
		private List<String> metricNames = Collections.singletonList("Files");

		/**
		 * Unlike the title, this has no explicit JSON property name, so the field name is used.
		 */
		@SlideParameter(type = ESlideOptionType.COMMENTS, inputHint = "Markdown supported", formattedName = "Comments")
		private List<SlideComment> comments = new ArrayList<>();

		/** Needed by json-unmarshaller */
		public MetricBarChartSlideParameters() {
			// This constructor is needed by json-unmarshaller
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<String> getMetricNames() {
			return metricNames;
		}

		public List<SlideComment> getComments() {
			return comments;
		}

		/**
		 * Returns no projects while the project, branch and path is unset, and otherwise exactly
		 * one project or alias.
		 */
		@Override
		public List<String> getReferencedProjects() {
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectOrAlias());
		}
	}

	/**
	 * The data that will be rendered as a bar graph for the selected metrics.
	 */
	@ExportToJavaScript
	public static class MetricBarChartSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * These names are the JSON keys the client reads; renaming one changes the wire format.
		 */
		private static final String SLIDE_TITLE_PROPERTY = "slideTitle";
		private static final String METRIC_RESULTS_PROPERTY = "metricResults";
		private static final String SLIDE_COMMENTS_PROPERTY = "slideComments";

		/**
		 * The title for the slide
		 */
		@JsonProperty(SLIDE_TITLE_PROPERTY)
		private String slideTitle;

		/**
		 * Metric results for each selected metric (see {@link MetricBarChartSlideParameters#metricNames})
		 */
		@JsonProperty(METRIC_RESULTS_PROPERTY)
		private List<SingleMetricResult> metricResults;

		/**
		 * Markdown formatted list of comments
		 */
		@JsonProperty(SLIDE_COMMENTS_PROPERTY)
		private List<SlideComment> slideComments;

		/**
		 * Jackson builds results from JSON through this constructor; metric results follow the
		 * selected metric names.
		 */
		@JsonCreator
		public MetricBarChartSlideResult(@JsonProperty(SLIDE_TITLE_PROPERTY) String slideTitle,
										 @JsonProperty(METRIC_RESULTS_PROPERTY) List<SingleMetricResult> metricResults,
										 @JsonProperty(SLIDE_COMMENTS_PROPERTY) List<SlideComment> slideComments) {
			this.slideTitle = slideTitle;
			this.metricResults = metricResults;
			this.slideComments = slideComments;
		}

	}

	/**
	 * Holds one bar pair: the metric value at the start and the end of the report interval.
	 */
	@ExportToJavaScript
	public static class SingleMetricResult implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * These names are the JSON keys the client reads; renaming one changes the wire format.
		 */
		private static final String METRIC_NAME_PROPERTY = "metricName";
		private static final String BASELINE_VALUE_PROPERTY = "baselineValue";
		private static final String REPORT_END_VALUE_PROPERTY = "reportEndValue";
		private static final String METRIC_ASSESSMENT_PROPERTY = "metricAssessment";

		/**
		 * Name of the metric to visualize
		 */
		@JsonProperty(METRIC_NAME_PROPERTY)
		public String metricName;

		/**
		 * Value of the metric at the startAt commit
		 */
		@Nullable
		@JsonProperty(BASELINE_VALUE_PROPERTY)
		public MetricValueBase<?> baselineValue;

		/**
		 * Value of the metric at the endAt commit
		 */
		@Nullable
		@JsonProperty(REPORT_END_VALUE_PROPERTY)
		public MetricValueBase<?> reportEndValue;

		/**
		 * Assessment of the metric, kept alongside the raw values for rendering.
		 */
		@JsonProperty(METRIC_ASSESSMENT_PROPERTY)
		public MetricAssessment metricAssessment;

		/**
		 * Either value may be null when the metric has no value at that commit.
		 */
		@JsonCreator
		public SingleMetricResult(@JsonProperty(METRIC_NAME_PROPERTY) String metricName,
				@Nullable @JsonProperty(BASELINE_VALUE_PROPERTY) MetricValueBase<?> baselineValue,
				@Nullable @JsonProperty(REPORT_END_VALUE_PROPERTY) MetricValueBase<?> reportEndValue,
				@JsonProperty(METRIC_ASSESSMENT_PROPERTY) MetricAssessment metricAssessment) {
			this.metricName = metricName;
			this.baselineValue = baselineValue;
			this.reportEndValue = reportEndValue;
			this.metricAssessment = metricAssessment;
		}
	}

}
