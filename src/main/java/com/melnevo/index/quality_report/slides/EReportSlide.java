package com.melnevo.index.quality_report.slides;

import com.melnevo.index.quality_report.ReportSlideBase;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Enum of all {@link ReportSlide} that exist
 */
@ExportToJavaScript
public enum EReportSlide {

	/**
	 * Each constant binds a slide class, its parameter class and a service id; the id matches the
	 * path suffix constants in Constants.
	 */
	TITLE(TitleSlide.class, TitleSlide.TitleSlideParameters.class, "title-slide"),
	METRIC_ASSESSMENT(MetricBarChartSlide.class, MetricBarChartSlide.MetricBarChartSlideParameters.class,
			"metric-barchart-slide"),
	SYSTEM_QUALITY_OVERVIEW(SystemQualityOverviewSlide.class,
			SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters.class, "system-quality-overview-slide"),
	FINDING_DETAIL(FindingDetailSlide.class, FindingDetailSlide.FindingDetailSlideParameters.class, "finding-detail-slide"),
	METRIC_TREND(MetricTrendChartSlide.class, MetricTrendChartSlide.MetricTrendChartSlideParameters.class, "metric-trend-chart-slide"),
	ASSESSMENT_TREND(AssessmentTrendChartSlide.class, AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters.class, "assessment-trend-chart-slide"),
	TASKS(TasksSlide.class, TasksSlide.TasksSlideParameters.class, "tasks-slide"),
	IMAGE(ImageSlide.class, ImageSlide.ImageSlideParameters.class, "image-slide"),
	/**
	 * Adding a slide type needs an entry here as well as a matching path suffix constant below.
	 */
	CUSTOM(CustomSlide.class, CustomSlide.CustomSlideParameters.class, "custom-slide");

	public final Class<? extends ReportSlideBase> slideClass;
	public final Class<? extends SlideParametersBase> slideParameterClass;
	public final String serviceId;

	EReportSlide(Class<? extends ReportSlideBase> slideClass, Class<? extends SlideParametersBase> slideParameterClass,
			String serviceId) {
		this.slideClass = slideClass;
		this.slideParameterClass = slideParameterClass;
		// Fails at enum initialisation if a service id is null, so every slide type must name its
		// service.
		CCSMAssert.isNotNull(serviceId, "Id of slide service has to be present");
		this.serviceId = serviceId;
	}

	/**
	 * Constants used for routing the slide APIs
	 */
	public static class Constants {

		/** All paths for slide APIs will start with this prefix */
		public static final String SLIDE_API_PREFIX = "api/slides/";

		/** Returns all available slide types */
		public static final String SLIDE_TYPES_PATH_SUFFIX = "slide-types";

		/** {@link CustomSlide} API path (w/o {@value #SLIDE_API_PREFIX}) */
		public static final String CUSTOM_SLIDE_PATH_SUFFIX = "custom-slide";

		/** {@link MetricBarChartSlide} API path (w/o {@value #SLIDE_API_PREFIX}) */
		public static final String METRIC_BAR_CHART_SLIDE_PATH_SUFFIX = "metric-barchart-slide";

		/** {@link TitleSlide} API path (w/o {@value #SLIDE_API_PREFIX}) */
		public static final String TITLE_SLIDE_PATH_SUFFIX = "title-slide";

		/** {@link TasksSlide} API path (w/o {@value #SLIDE_API_PREFIX}) */
		public static final String TASKS_SLIDE_PATH_SUFFIX = "tasks-slide";

		/** {@link ImageSlide} API path (w/o {@value #SLIDE_API_PREFIX}) */
		public static final String IMAGE_SLIDE_PATH_SUFFIX = "image-slide";

		/** {@link SystemQualityOverviewSlide} API path (w/o {@value #SLIDE_API_PREFIX}) */
		public static final String SYSTEM_QUALITY_OVERVIEW_SLIDE_PATH_SUFFIX = "system-quality-overview-slide";

		/** {@link MetricTrendChartSlide} API path (w/o {@value #SLIDE_API_PREFIX}) */
		public static final String METRIC_TREND_CHART_SLIDE_PATH_SUFFIX = "metric-trend-chart-slide";

		/** {@link AssessmentTrendChartSlide} API path (w/o {@value #SLIDE_API_PREFIX}) */
		public static final String ASSESSMENT_TREND_CHART_SLIDE_PATH_SUFFIX = "assessment-trend-chart-slide";

		/** {@link FindingDetailSlide} API path (w/o {@value #SLIDE_API_PREFIX}) */
		public static final String FINDING_DETAIL_SLIDE_PATH_SUFFIX = "finding-detail-slide";
	}
}
