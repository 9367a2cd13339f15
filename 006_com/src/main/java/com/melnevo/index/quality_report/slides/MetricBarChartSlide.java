package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A bar chart for the given metrics displaying their values at the baseline and at the report end. */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Metric Bar Chart", previewImageFileName = "metric-bar-chart-slide.png")
public class MetricBarChartSlide
		extends
		ReportSlideBase<MetricBarChartSlide.MetricBarChartSlideParameters, MetricBarChartSlide.MetricBarChartSlideResult> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/**
	 * Fresh parameter object with the defaults below, used as the starting point for a new slide.
	 */
	@Override
	protected MetricBarChartSlideParameters instantiateSlideParameters() {
		return new MetricBarChartSlideParameters();
	}

	/**
	 * No-argument creator so Jackson can build the slide; all state is held by the base class.
	 */
	@JsonCreator
	public MetricBarChartSlide() {
	}

	/**
	 * The slide type is reported as METRIC_ASSESSMENT, not a separate bar chart type.
	 */
	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.METRIC_ASSESSMENT;
	}

	/** Parameters retrieved from the user to render a {@link MetricBarChartSlide}. */
	@ExportToTypeScript
	public static class MetricBarChartSlideParameters extends SlideParametersBase {

		/** Serialization version ID. */
		private static final long serialVersionUID = 1;

		/**
		 * Project, branch and path the metrics are read from; null until chosen.
		 */
		@JsonProperty(value = "projectBranchPath")
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		/**
		 * Shares its JSON key with the result's title property, so parameter and result use the
		 * same name.
		 */
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty(MetricBarChartSlideResult.SLIDE_TITLE_PROPERTY)
		private String slideTitle = "Metric Bar Chart";

		/**
		 * Defaults to a single metric named Files; the default list is immutable, so it is meant
		 * to be replaced, not added to.
		 */
		@SlideParameter(formattedName = "Metric(s)", inputHint = "Select one or two", type = ESlideOptionType.NUMERIC_OR_ASSESSMENT_METRIC)
		@JsonProperty("metricNames")
		private List<String> metricNames = Collections.singletonList("Files");

		/** Defines whether target thresholds should be hidden. */
		@SlideParameter(formattedName = "Hide target threshold", type = ESlideOptionType.BOOLEAN)
		@JsonProperty("hideTargetThreshold")
		private boolean hideTargetThreshold = false;

		/**
		 * Defaults to an empty list, though JSON input may set it to null.
		 */
		@JsonProperty("comments")
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		private List<SlideComment> comments = new ArrayList<>();

		/** For JSON deserialization only. */
		public MetricBarChartSlideParameters() {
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

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// Without a chosen project the slide references no project and an empty list is
			// returned.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}
	}
	
	/** Results are used to render a {@link MetricBarChartSlide}. */
	@ExportToTypeScript
	public static class MetricBarChartSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * Property names reused in the field annotations and the creator parameters so both map to
		 * the same JSON keys.
		 */
		private static final String SLIDE_TITLE_PROPERTY = "slideTitle";

		private static final String METRIC_RESULTS_PROPERTY = "metricResults";

		private static final String SLIDE_COMMENTS_PROPERTY = "slideComments";

		/** Title of the slide (Markdown supported). */
		@JsonProperty(SLIDE_TITLE_PROPERTY)
		private String slideTitle;

		/** Holds all the data to create the bar chart for each defined metric. */
		@JsonProperty(METRIC_RESULTS_PROPERTY)
		private List<SingleMetricResult> metricResults;

		/** Comments shown on the slide. */
		@JsonProperty(SLIDE_COMMENTS_PROPERTY)
		private List<SlideComment> slideComments;

		/**
		 * Constructor
		 *
		 * @param slideTitle
		 *            Title of the slide (markdown supported).
		 * @param metricResults
		 * 			  Takes all the data to create the chart.
		 * @param slideComments
		 *            Comments shown on the slide.
		 */
		@JsonCreator
		public MetricBarChartSlideResult(
				@JsonProperty(SLIDE_TITLE_PROPERTY) String slideTitle,
				@JsonProperty(METRIC_RESULTS_PROPERTY) List<SingleMetricResult> metricResults,
				@JsonProperty(SLIDE_COMMENTS_PROPERTY) List<SlideComment> slideComments) {
			// Values are stored as given; unlike the finding detail result, a null comment list is
			// not replaced.
			this.slideTitle = slideTitle;
			this.metricResults = metricResults;
			this.slideComments = slideComments;
		}
	}

	/** Structured data for the slide of one metric */
	@ExportToTypeScript
	public static class SingleMetricResult implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Property names shared by the public fields and the creator parameters.
		 */
		private static final String METRIC_NAME_PROPERTY = "metricName";

		private static final String BASELINE_VALUE_PROPERTY = "baselineValue";

		private static final String REPORT_END_VALUE_PROPERTY = "reportEndValue";

		private static final String METRIC_ASSESSMENT_PROPERTY = "metricAssessment";

		@JsonProperty(METRIC_NAME_PROPERTY)
		public String metricName;

		/**
		 * Null when the metric has no value at the baseline; likewise for the report end value
		 * below.
		 */
		@JsonProperty(BASELINE_VALUE_PROPERTY)
		public @Nullable MetricValueBase<?> baselineValue;

		@JsonProperty(REPORT_END_VALUE_PROPERTY)
		public @Nullable MetricValueBase<?> reportEndValue;

		@JsonProperty(METRIC_ASSESSMENT_PROPERTY)
		public MetricAssessment metricAssessment;

		/**
		 *
		 * @param metricName
		 *            metric name
		 * @param baselineValue
		 *            Value at the baseline, may be null.
		 * @param reportEndValue
		 *            Value at the report end, may be null.
		 * @param metricAssessment
		 *            Assessment of the metric.
		 */
		@JsonCreator
		public SingleMetricResult(
				@JsonProperty(METRIC_NAME_PROPERTY) String metricName,
				@JsonProperty(BASELINE_VALUE_PROPERTY) @Nullable MetricValueBase<?> baselineValue,
				@JsonProperty(REPORT_END_VALUE_PROPERTY) @Nullable MetricValueBase<?> reportEndValue,
				@JsonProperty(METRIC_ASSESSMENT_PROPERTY) MetricAssessment metricAssessment) {
			// Fields are public and assigned as given, so callers may change them after
			// construction.
			this.metricName = metricName;
			this.baselineValue = baselineValue;
			this.reportEndValue = reportEndValue;
			this.metricAssessment = metricAssessment;
		}
	}
}
