package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Slide & Slide renderable for {@link EReportSlide#METRIC_TREND}.
 */
@ExportToJavaScript
@ReportSlide(userVisibleName = "Metric Trend Chart", previewImageFileName = "metric-trend-chart-slide.png")
public class MetricTrendChartSlide
		extends ReportSlideBase<MetricTrendChartSlide.MetricTrendChartSlideParameters, MetricTrendChartSlide.TrendChartSlideResult> {

	private static final long serialVersionUID = 1L;

	/** Needed for serialization. */
	@SuppressWarnings("unused")
	@JsonCreator
	public MetricTrendChartSlide() {
		// needed for serialization
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.METRIC_TREND;
	}

	@Override
	protected MetricTrendChartSlideParameters instantiateSlideParameters() {
		// Called by the base class to obtain an empty parameters object; the field defaults here,
		// such as the title, become the initial slide settings.
		return new MetricTrendChartSlideParameters();
	}

	/**
	 * Parameters for rendering a trend chart.
	 */
	@ExportToJavaScript
	public static class MetricTrendChartSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/** Source for retrieval of metric numbers. */
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		@JsonProperty("projectBranchPath")
		private ProjectBranchPath projectBranchPath;

		/** Custom title; defaults to "Metric Trend Chart". */
		@SlideParameter(formattedName = "Title", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle = "Metric Trend Chart";

		/** Metric names and line colors. */
		@SlideParameter(formattedName = "Metric(s)", inputHint = "Select one or more", type = ESlideOptionType.TREND_CHART_METRIC)
		@JsonProperty("slideMetrics")
		private List<TrendChartMetric> slideMetrics;

		/** Additional comments. */
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		private List<SlideComment> comments = new ArrayList<>();

		/** Needed for serialization. */
		@SuppressWarnings("unused")
		MetricTrendChartSlideParameters() {
			// needed for serialization
		}

		/** Constructor */
		public MetricTrendChartSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
				List<TrendChartMetric> slideMetrics, List<SlideComment> comments) {
			// The lists are stored as given, not copied; later changes by the caller show through
			// the getters.
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.slideMetrics = slideMetrics;
			this.comments = comments;
		}

		/** Getter needed for serialization. */
		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		@Override
		public List<String> getReferencedProjects() {
			// Parameters built by the no-arg constructor have no projectBranchPath until
			// deserialization sets one, so the null case yields no referenced projects instead of
			// failing.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			// A trend slide reads from exactly one project, so at most one entry is returned.
			return Collections.singletonList(projectBranchPath.getProjectOrAlias());
		}

		/** Getter needed for serialization. */
		public List<TrendChartMetric> getSlideMetrics() {
			return slideMetrics;
		}

		/** Getter only needed internally in the backend. */
		public List<String> getMetricNames() {
			// Maps each configured metric to its name in list order, so index i here matches index
			// i of getMetricColors for the same metric.
			return CollectionUtils.map(slideMetrics, TrendChartMetric::getName);
		}

		public List<String> getMetricColors() {
			// Kept parallel to getMetricNames: both map the same slideMetrics list, so a caller
			// can zip names and colors by position.
			return CollectionUtils.map(slideMetrics, TrendChartMetric::getColor);
		}

		/** Getter needed for serialization. */
		public String getSlideTitle() {
			return slideTitle;
		}

		/** Getter needed for serialization. */
		public List<SlideComment> getComments() {
			return comments;
		}
	}

	/*
	 * Data Transfer Object (DTO) for the actual rendering in the frontend.
	 */
	/**
	 * Rendering result data object.
	 */
	@ExportToJavaScript
	public static class TrendChartSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/** Title of the report slide. */
		@JsonProperty("slideTitle")
		private String slideTitle;

		/** Trend history for each metric combination. */
		@JsonProperty("trendHistory")
		private List<SingleTrendResult> trendHistory;

		/** Slide comments. */
		@JsonProperty("slideComments")
		private List<SlideComment> slideComments;

		/** Constructor. */
		@JsonCreator
		public TrendChartSlideResult(@JsonProperty("slideTitle") String slideTitle,
				@JsonProperty("trendHistory") List<SingleTrendResult> trendHistory,
				@JsonProperty("slideComments") List<SlideComment> slideComments) {
			// Stored as given; the frontend receives one SingleTrendResult per configured metric
			// in trendHistory.
			this.slideTitle = slideTitle;
			this.trendHistory = trendHistory;
			this.slideComments = slideComments;
		}

		/** Getter needed for serialization. */
		public String getSlideTitle() {
			return slideTitle;
		}

		/** Getter needed for serialization. */
		public List<SingleTrendResult> getTrendHistory() {
			return trendHistory;
		}

		/** Getter needed for serialization. */
		public List<SlideComment> getSlideComments() {
			return slideComments;
		}
	}

	/**
	 * Result data for exactly one metric and color combination. Multiple of these constitute the {@link TrendChartSlideResult}
	 * .
	 */
	@ExportToJavaScript
	public static class SingleTrendResult implements Serializable {

		private static final long serialVersionUID = 1L;

		/** Name of the metric. */
		@JsonProperty("metricName")
		private String metricName;

		/** Timestamps of metric measurements in milliseconds. */
		@JsonProperty("metricTimestamps")
		private List<Long> metricTimestamps;

		/** Values of metric measurements. */
		@JsonProperty("metricValues")
		private List<Object> metricValues;

		/** HEX color. */
		@JsonProperty("metricColor")
		private String metricColor;

		/** Constructor. */
		@JsonCreator
		public SingleTrendResult(@JsonProperty("metricName") String metricName,
				@JsonProperty("metricTimestamps") List<Long> metricTimestamps,
				@JsonProperty("metricValues") List<Object> metricValues, @JsonProperty("metricColor") String metricColor) {
			// metricTimestamps and metricValues are stored without checks; the renderer pairs them
			// by index, so both lists are expected to have the same length.
			this.metricName = metricName;
			this.metricTimestamps = metricTimestamps;
			this.metricValues = metricValues;
			this.metricColor = metricColor;
		}
	}
}
