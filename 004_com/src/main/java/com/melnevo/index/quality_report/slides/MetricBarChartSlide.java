package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Shows one or two metrics as a bar chart.
 */
@ExportToJavaScript
@ReportSlide(userVisibleName = "Metric Bar Chart", previewImageFileName = "metric-bar-chart-slide.png")
public class MetricBarChartSlide
		extends ReportSlideBase<MetricBarChartSlide.MetricBarChartSlideParameters, MetricBarChartSlide.MetricBarChartSlideResult> {

	/**
	 * Jackson uses this no-argument constructor to create instances.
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
		return EReportSlide.METRIC_ASSESSMENT;
	}

	/**
	 * The field defaults make a new instance usable with no input: an empty project and path with
	 * a null branch, the title "System Size Overview", the single metric "Files" and no comments.
	 * metricNames comes from Arrays.asList, so it is fixed-size and has to be replaced rather than
	 * added to.
	 */
	@ExportToJavaScript
	public static class MetricBarChartSlideParameters extends SlideParametersBase {
		/** Project branch path, can be empty */
		@ASlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		public ProjectBranchPath projectBranchPath = new ProjectBranchPath("", "", null);

		/** Title of the slide */
		@ASlideParameter(formattedName = "Title", type = ESlideOptionType.STRING)
		public String slideTitle = "System Size Overview";

		/**
		 * The names of the metrics to show, one or two.
		 */
		@ASlideParameter(formattedName = "Metric(s)", inputHint = "Select one or two", type = ESlideOptionType.METRIC)
		public List<String> metricNames = Arrays.asList("Files");

		/** Comments to be shown on the slide */
		@ASlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		public List<SlideComment> comments = new ArrayList<>();
	}

	/**
	 * Render data holds the title, one result per metric and the comments. The constructor keeps
	 * the given lists as they are, without copying.
	 */
	@ExportToJavaScript
	public static class MetricBarChartSlideResult extends SlideRenderDataBase {
		/**
		 * Title of the slide
		 */
		public String slideTitle;

		/**
		 * The metric results for a given metric, namely baseline, snapshot value,
		 * assessment etc.
		 */
		public List<SingleMetricResult> metricResults;

		/**
		 * The comments that are shown along with the metric; will accept Markdown
		 */
		public List<SlideComment> slideComments;

		public MetricBarChartSlideResult(String slideTitle, List<SingleMetricResult> metricResults,
				List<SlideComment> slideComments) {
			this.slideTitle = slideTitle;
			this.metricResults = metricResults;
			this.slideComments = slideComments;
		}
	}

	@ExportToJavaScript
	public static class SingleMetricResult implements Serializable {

		/**
		 * Each name is shared by a field and the matching creator parameter, so serialized and
		 * deserialized names always agree.
		 */
		private static final String METRIC_NAME_PROPERTY = "metricName";
		private static final String BASELINE_VALUE_PROPERTY = "baselineValue";
		private static final String REPORT_VALUE_PROPERTY = "reportValue";
		private static final String ASSESSMENT_PROPERTY = "metricAssessment";
		private static final String VALUE_TYPE_PROPERTY = "valueType";

		/**
		 * The name of the metric
		 */
		@JsonProperty(METRIC_NAME_PROPERTY)
		private String metricName;

		/**
		 * The nullable baseline value for display in bar chart
		 */
		@JsonProperty(BASELINE_VALUE_PROPERTY)
		private Double baselineValue;

		/**
		 * The current value at head for display in bar chart
		 */
		@JsonProperty(REPORT_VALUE_PROPERTY)
		private Double reportValue;

		/**
		 * The assessment of the metric
		 */
		@JsonProperty(ASSESSMENT_PROPERTY)
		private MetricAssessment metricAssessment;

		/**
		 * The {@link EMetricValueType}
		 */
		@JsonProperty(VALUE_TYPE_PROPERTY)
		private EMetricValueType valueType;

		/**
		 * Constructor
		 */
		@JsonCreator
		public SingleMetricResult(@JsonProperty(METRIC_NAME_PROPERTY) String metricName,
				@JsonProperty(BASELINE_VALUE_PROPERTY) Double baselineValue,
				@JsonProperty(REPORT_VALUE_PROPERTY) Double reportValue,
				@JsonProperty(ASSESSMENT_PROPERTY) MetricAssessment metricAssessment,
				@JsonProperty(VALUE_TYPE_PROPERTY) EMetricValueType valueType) {
			// Both values are boxed Doubles, so either may be null; nothing here checks them.
			this.metricName = metricName;
			this.baselineValue = baselineValue;
			this.reportValue = reportValue;
			this.metricAssessment = metricAssessment;
			this.valueType = valueType;
		}
	}
}
